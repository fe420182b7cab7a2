/*
 * Checks the language bundles Main lists and the save file that chooses the language at start-up.
 * Every bundle's keys are compared with the first bundle's. The flag check moves a built resource
 * aside and always moves it back. The saved-language check points Main's program folder at a
 * temporary directory, so the save file is written there.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Language job: every language the selector lists holds the same keys, and the language saved on
 * a choice is the one Main opens with at the next start.
 */
class LanguageAndThemeTest
{
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @TempDir
    Path folder;

    @Test
    void everyLanguageHoldsTheSameKeys()
    {
        Main.Language[] languages = Main.getAvailableLanguages();
        // With a single language the loop would only compare the first bundle with itself and
        // could never fail.
        assertTrue(languages.length >= 2, "the selector lists fewer than two languages");
        // keySet includes the keys of any parent bundle, so inherited keys count as held.
        Set<String> first = languages[0].getResource().keySet();
        for (Main.Language current : languages)
        {
            // Keys held by only one of the two files
            Set<String> unmatched = new TreeSet<>(first);
            // The union minus the keys held by both is the set of keys held by only one. For
            // example, first {a, b} and current {b, c} give the union {a, b, c}, and removing b
            // leaves {a, c}.
            unmatched.addAll(current.getResource().keySet());
            unmatched.removeIf(key -> first.contains(key) && current.getResource().containsKey(key));
            // The failure message is the language tag of the bundle that differs.
            assertEquals(Set.of(), unmatched, current.getLanguageLocale().toLanguageTag());
        }
    }

    @Test
    void aLanguageWithoutItsFlagIsListedWithoutOne() throws Exception
    {
        // The French flag is taken out of the built resources for the time of the test
        Path flag = Paths.get(Main.class.getResource("/lang/fr-FR.png").toURI());
        Path aside = folder.resolve("fr-FR.png");
        Files.move(flag, aside);
        try
        {
            Main.Language french = Arrays.stream(Main.getAvailableLanguages()).filter(language -> language.getLanguageLocale().equals(Locale.FRANCE)).findFirst().get();
            assertNull(french.getFlagImageFile());
        }
        finally
        {
            // Moved back in finally, so later tests and runs find the flag even when the assertion
            // fails.
            Files.move(aside, flag);
        }
    }

    @Test
    void savedLanguageIsTheOneOpenedAtTheNextStart() throws Exception
    {
        // Set before any save, so updateLanguageSaveFile writes under the temporary directory.
        Main.programFolderPath = folder.toString();
        // Main.start takes its bundle from this method
        Method defaultLanguage = Main.class.getDeclaredMethod("getDefaultLanguage");
        defaultLanguage.setAccessible(true);
        for (Main.Language chosen : Main.getAvailableLanguages())
        {
            Main.updateLanguageSaveFile(chosen.getLanguageLocale());
            // The method is static, so it is invoked with a null receiver.
            Main.Language opened = (Main.Language) defaultLanguage.invoke(null);
            assertEquals(chosen.getLanguageLocale(), opened.getLanguageLocale());
            // The bundle name is compared as well, which catches a matching locale that comes with
            // a different bundle.
            assertEquals(chosen.getResource().getBaseBundleName(), opened.getResource().getBaseBundleName());
        }
    }
}
