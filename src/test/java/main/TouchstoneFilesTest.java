/*
 * Exercises OutputData's Touchstone reading and writing, its recent-files list, and Main's list of
 * board readings, each on a fresh temporary program folder. Files are first written to that
 * folder, then read back, saved, or opened to feed the recent list. Main's readings are static, so
 * they are cleared before each test.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import dataManager.BoardReading;
import dataManager.GraphData;
import dataManager.OutputData;
import exceptions.FileException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files jobs: Touchstone open/save through OutputData, the recent-files list and the readings
 * held in Main.
 */
class TouchstoneFilesTest
{
    @TempDir
    Path folder;

    @BeforeEach
    void programFolder()
    {
        Main.programFolderPath = folder.toString();
        Main.clearBoardReading();
    }

    private File write(String name, String text) throws IOException
    {
        return Files.writeString(folder.resolve(name), text).toFile();
    }

    @Test
    void readsAnS1pFileWithItsSweepMode() throws IOException
    {
        BoardReading reading = OutputData.readFrom(write("a.s1p", "!Reflection Reading\n# MHz S dB R 50\n1 -3.5 45\n2 -6 -90\n"));
        assertEquals(1, reading.getSweepMode());
        GraphData[] row = reading.getReading()[0];
        assertEquals(2, row.length);
        // The option line gives MHz, so the 2 in the file becomes 2,000,000 Hz; dB and phase are
        // taken as written.
        assertEquals(2000000L, row[1].getFrequency());
        assertEquals(-6.0, row[1].getdB());
        assertEquals(-90.0, row[1].getPhase());
    }

    @Test
    void savedS2pFileOpensAgainWithTheSameValues() throws IOException
    {
        GraphData[][] rows = new GraphData[4][2];
        for (int type = 0; type < 4; type++)
        {
            for (int point = 0; point < 2; point++)
            {
                // Frequency is 1000 or 2000 Hz, dB is -type-point and phase is 10*type; for
                // example, type 3, point 1 is 2000 Hz, -4 dB, 30 degrees.
                rows[type][point] = new GraphData(1000 * (point + 1), -type - point, 10 * type);
            }
        }
        File output = folder.resolve("out.s2p").toFile();
        OutputData.saveAs(output, new BoardReading(rows));
        // read() takes no file; the test expects it to give back what saveAs just wrote, with
        // exact equality.
        GraphData[][] read = OutputData.read().getReading();
        for (int type = 0; type < 4; type++)
        {
            for (int point = 0; point < 2; point++)
            {
                assertEquals(rows[type][point].getdB(), read[type][point].getdB());
                assertEquals(rows[type][point].getPhase(), read[type][point].getPhase());
                assertEquals(rows[type][point].getFrequency(), read[type][point].getFrequency());
            }
        }
    }

    @Test
    void rejectsUnsupportedTouchstoneFiles() throws IOException
    {
        // Refused cases: real-imaginary data, a 75 ohm reference, and rows of 3 and 9 columns
        // mixed in one file.
        assertThrows(FileException.class, () -> OutputData.readFrom(write("ri.s1p", "# Hz S RI R 50\n1 0.5 0.5\n")));
        assertThrows(FileException.class, () -> OutputData.readFrom(write("r75.s1p", "# Hz S dB R 75\n1 0.5 0.5\n")));
        assertThrows(FileException.class, () -> OutputData.readFrom(write("mixed.s2p", "# Hz S dB R 50\n1 0 0\n2 0 0 0 0 0 0 0 0\n")));
        // Without an option line the failure is an IOException.
        assertThrows(IOException.class, () -> OutputData.readFrom(write("none.s1p", "!no header\n")));
    }

    @Test
    void recentFilesListKeepsTheNewestFirstAndSurvivesARestart() throws IOException
    {
        File first = write("1.s1p", "");
        File second = write("2.s1p", "");
        OutputData.open(first);
        OutputData.open(second);
        // Reopening a listed file moves it to the front instead of adding it a second time.
        OutputData.open(first);
        assertArrayEquals(new File[] {first, second}, OutputData.getLastFiles());

        OutputData.deleteFromLastFiles(first);
        assertArrayEquals(new File[] {second}, OutputData.getLastFiles());

        OutputData.open(first);
        // Reloading from the list file must give back the same order that is held in memory.
        OutputData.readLastFilesFile();
        assertArrayEquals(new File[] {first, second}, OutputData.getLastFiles());
    }

    @Test
    void recentFilesListKeepsItsOlderEntriesOnceItHasWrapped() throws IOException
    {
        // Eleven files in a list of ten: the oldest is pushed out and the list has wrapped
        File[] opened = new File[11];
        for (int file = 0; file < opened.length; file++)
        {
            opened[file] = write(file + ".s1p", "");
            OutputData.open(opened[file]);
        }
        // The list holds ten entries with the newest at index 0: opened[10] is first, opened[1] is
        // last, and opened[0] is gone.
        assertEquals(opened[10], OutputData.getLastFiles()[0]);
        assertEquals(opened[1], OutputData.getLastFiles()[9]);

        OutputData.deleteFromLastFiles(opened[5]);
        assertEquals(9, Arrays.stream(OutputData.getLastFiles()).filter(Objects::nonNull).count());
        // Removing opened[5] closes the gap, so the oldest entry moves up from index 9 to 8 and
        // index 9 is left empty.
        assertEquals(opened[1], OutputData.getLastFiles()[8]);

        // A listed file that no longer exists is dropped at the next start, the others stay
        opened[3].delete();
        OutputData.readLastFilesFile();
        assertEquals(8, Arrays.stream(OutputData.getLastFiles()).filter(Objects::nonNull).count());
        // The list is static and is not reset before each test, so it is emptied here to keep it
        // from reaching other tests.
        for (File old : opened)
            OutputData.deleteFromLastFiles(old);
    }

    @Test
    void mainReadingIsReplacedAndFollowsRemovals()
    {
        GraphData[] points = {new GraphData(1, 0, 0), new GraphData(5, 0, 0)};
        BoardReading secondary = new BoardReading(points, 0);
        BoardReading main = new BoardReading(points, 0);
        BoardReading replacement = new BoardReading(points, 0);
        Main.addBoardReading(secondary, false);
        Main.addBoardReading(main, true);
        Main.addBoardReading(replacement, true);
        // Adding a second main reading replaces the first one rather than adding to the list: two
        // readings remain, secondary at 0 and replacement at 1.
        assertEquals(2, Main.getBoardReadingAmount());
        assertSame(replacement, Main.getBoardReading(Main.getMainBoardReadingIndex()));

        // This reading differs only in its second constructor argument, 1 instead of 0, and is
        // refused.
        assertThrows(IllegalArgumentException.class, () -> Main.addBoardReading(new BoardReading(points, 1), false));

        // Removing index 0 shifts the main reading from 1 to 0; removing that one too leaves -1,
        // meaning no main reading.
        Main.removeBoardReading(0);
        assertEquals(0, Main.getMainBoardReadingIndex());
        Main.removeBoardReading(0);
        assertEquals(-1, Main.getMainBoardReadingIndex());
    }
}
