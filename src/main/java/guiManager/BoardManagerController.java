package guiManager;

import com.fazecast.jSerialComm.SerialPort;

import deviceDriver.DriverLoader;
import deviceDriver.NetworkScanner;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Scanner;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextInputDialog;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

/**
 * Controller for the board manager window. It lists serial ports and the network devices found by
 * scanning a chosen interface, lists the drivers in the driver folder, and loads a driver and
 * connects to the chosen board. The chosen driver and board are saved in the program folder and
 * preselected next time.
 */
public class BoardManagerController implements Initializable {
    
    private ResourceBundle languageBundle;
    
    @FXML
    public AnchorPane root;
    
    @FXML
    public ListView<StringLabel> boardPortList;
    
    @FXML
    public MenuButton interfaceSelector;
    
    private String interfaceSelectorTitle;
    
    @FXML
    public ListView<HBox> boardDriverList;
    
    @FXML
    public ProgressBar scanBGBar;
    
    @FXML
    public ProgressIndicator scanFGBar;
    
    /**
     * Set only when a network scan starts; closeWindow interrupts it to cancel that scan.
     */
    private Thread scanResultThread = null;
    
    /**
     * Null until an interface is chosen from the menu; no network scan starts while it is null.
     */
    private NetworkInterface selectedInterface = null;
    
    // Title for the serial ports section in the board selection list
    private String serialDevicesString;
    // Title for the network devices section in the board selection list
    private String networkDevicesString;

    @Override
    public void initialize(URL url, ResourceBundle resources) {
        
        languageBundle = resources;
        
        interfaceSelectorTitle = languageBundle.getString(
                "boardManager.wirelessInterface.selector.title");
        
        serialDevicesString = languageBundle.getString("boardManager.port.devices.serial");
        networkDevicesString = languageBundle.getString("boardManager.port.devices.wireless");
        
        // Enumerate devices
        rescanDevices();
        
        // Select the last loaded device, if available
        selectLastLoadedDevice();
        
        // Load the available drivers into the list
        loadDriversList();
        
        // Hide the scanning bars
        scanBGBar.setVisible(false);
        scanFGBar.setVisible(false);
        
        // Load the available network interfaces
        loadNetworkInterfaces();
        
        // Invoke the menu item for the default interface (once loaded)
        NetworkInterface defaultInterface = NetworkScanner.getDefaultNetworkInterface();
        // Firing the default interface's item starts the first network scan on it. Items are
        // matched by text, so that text must come from getInterfaceDisplayString; the loop does
        // not stop at the first match.
        if(defaultInterface != null && !interfaceSelector.getItems().isEmpty()){
            
            for(int current = 0; current < interfaceSelector.getItems().size(); current++){
                
                if(interfaceSelector.getItems().get(current).getText()
                        .equals(getInterfaceDisplayString(defaultInterface))){
                    
                    interfaceSelector.getItems().get(current).fire();
                    
                }
                
            }
            
        }
        
    }
    
    /**
     * Rebuilds the interface menu: a disabled title at index 0, then either a disabled error entry
     * at index 1 or one entry per usable interface.
     */
    private void loadNetworkInterfaces(){
        
        interfaceSelector.getItems().clear();
            
        // Add a menu item with a title
        interfaceSelector.getItems().add(new MenuItem(interfaceSelectorTitle));
        
        // Disable the title menu item
        interfaceSelector.getItems().get(0).setDisable(true);

        ArrayList<NetworkInterface> interfaces;
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException exception) {
            interfaces = null;
        }

        if(interfaces == null){
            interfaceSelector.getItems().add(new MenuItem(
                    languageBundle.getString("boardManager.wirelessInterface.selector.error")));
            interfaceSelector.getItems().get(1).setDisable(true);
        }else{

            ArrayList<NetworkInterface> validInterfaces = new ArrayList<>();
            for(NetworkInterface current : interfaces){

                try {

                    // Only interfaces that are up, not loopback, have a hardware address, are not
                    // virtual and have a main IP address are offered. A SocketException on one
                    // interface drops just that interface.
                    if(current.isUp()
                            &&!current.isLoopback()
                            &&current.getHardwareAddress() != null
                            &&!current.isVirtual()
                            &&NetworkScanner.getMainIPAddress(current) != null){
                        validInterfaces.add(current);
                    }

                } catch (SocketException ignored) {}

            }

            for(NetworkInterface current : validInterfaces){

                MenuItem currentMenuItem = new MenuItem(getInterfaceDisplayString(current));

                currentMenuItem.setOnAction(event -> {

                    // A non-negative scan progress means a scan is running; choosing an interface
                    // is ignored until it ends.
                    if(NetworkScanner.getScanProgress() >= 0.0){
                        return;
                    }

                    selectedInterface = current;
                    // The button shows the short interface name, while menu items keep the full
                    // display string used for matching.
                    interfaceSelector.setText(current.getName());

                    // Re-scan the devices
                    rescanDevices();

                });

                interfaceSelector.getItems().add(currentMenuItem);

            }

        }
            
    }
    
    // Gets a consistent String representation for each NetworkInterface,
    // used to identify it among the list
    private static String getInterfaceDisplayString(NetworkInterface interf){
        
        // For example, display name "Ethernet adapter" and name "eth0" give "Ethernet adapter
        // (eth0)".
        return interf.getDisplayName() + " (" + interf.getName() + ")";
        
    }
    
    /**
     * Replaces every stylesheet on the root. Dialogs opened here copy the root's stylesheets, so
     * they follow this choice.
     */
    public void setStyleSheet(URL input){
        
        if(input == null){
            throw new IllegalArgumentException("Input is null");
        }
        
        root.getStylesheets().clear();
        root.getStylesheets().add(input.toExternalForm());
        
    }
    
    // Rescans devices
    public void rescanDevices(){
        
        // Reload the network interfaces
        loadNetworkInterfaces();
        
        // Labels to indicate the start of a section of connectable devices
        StringLabel serialDevicesTitle = new StringLabel(serialDevicesString);
        // Headers carry no user data; doneCalled treats an item without user data as no board
        // selected.
        StringLabel wirelessDevicesTitle = new StringLabel(networkDevicesString);
        
        // Clear the current serial ports
        boardPortList.getItems().clear();
        
        // Retrieve all the available boards connected via serial
        SerialPort[] serialDevices = SerialPort.getCommPorts();
        
        {
            
            // Add the serial devices to the list
            boardPortList.getItems().add(serialDevicesTitle);
            for(SerialPort device : serialDevices){

                StringLabel currentDeviceLabel = new StringLabel(device.getDescriptivePortName());
                // The SerialPort kept as user data lets doneCalled recognise a serial device and
                // recheck that it is still attached.
                currentDeviceLabel.setUserData(device);
                boardPortList.getItems().add(currentDeviceLabel);

            }
            
            // If a scan is already active, skip starting a new one
            if(NetworkScanner.getScanProgress() >= 0.0){
                // Returning here leaves the wireless header and cell factory unset for this
                // rebuild; a poller that is already running keeps adding addresses to the rebuilt
                // list.
                return;
            }
            
        }
        
        // Start a network scan on the selected interface
        {

            // If the interface is valid
            if(selectedInterface != null){

                try {
                    // Attempt to start a network scan with the selected interface,
                    // if compatible
                    NetworkScanner.startNetworkScan(selectedInterface);
                } catch (SocketException e) {

                    Controller.showAlert(Alert.AlertType.ERROR,
                            languageBundle.getString("boardManager.wirelessInterface.scan.error")
                            + "\n" + languageBundle.getString("error.detail") + "\n" + e,
                            ButtonType.CLOSE);

                }

            }
            
        }
        
        // Set the list cell factory to disable the scan section headers, to prevent them from being selected
        boardPortList.setCellFactory(listview -> new ListCell<>(){
            
            @Override
            protected void updateItem(StringLabel item, boolean empty) {
                
                super.updateItem(item, empty);
                
                if(!(empty || item == null)){
                    
                    setGraphic(item);
                    
                    if(item.equals(serialDevicesTitle)
                            ||item.equals(wirelessDevicesTitle)){
                        
                        // Disable the item if is a heading
                        setDisable(true);
                        
                    }else{
                        
                        // Cells are reused, so the disabled state is reset for non-header items;
                        // otherwise a cell that once showed a header would stay disabled.
                        setDisable(false);
                        
                    }
                    
                }else{
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        
        // Add the wireless devices section title to the list
        if(NetworkScanner.getScanProgress() != -1.0){
            
            boardPortList.getItems().add(wirelessDevicesTitle);
            
            // Create a separate thread with the scan result retrieval method
            scanResultThread = new Thread(this::retrieveScanResult);
            scanResultThread.start();
            
        }
        
    }
    
    // Retrieves the results of a network scan and adds them to the
    // corresponding list (if available)
    private void retrieveScanResult(){
        
        // Amount of devices at the last check
        int lastDeviceAmount = 0;
        // List of devices currently connectable as retrieved by the network scan
        ArrayList<InetAddress> networkScanCurrent;
        // Polls until the scan result becomes null, which the code treats as the scan being over
        // or cancelled. Once the scan is complete, one call hands out the final list and clears
        // it. There is no sleep here; redraws are throttled in updateProgressBarPercentage.
        while((networkScanCurrent = NetworkScanner.getScanResult()) != null){

            // If the thread is interrupted, stop the scan
            if(Thread.currentThread().isInterrupted()){
                // The interrupt comes from closeWindow and is passed on as a scan cancellation, so
                // the scan does not outlive the window.
                NetworkScanner.cancelScan();
                break;
            }

            // Add each device the scan has found since the last check to the list
            while(networkScanCurrent.size() > lastDeviceAmount){

                final InetAddress newDevice = networkScanCurrent.get(lastDeviceAmount);

                // This method runs on its own thread, so list changes are queued on the FX thread.
                // The InetAddress kept as user data is what lets doneCalled treat the entry as a
                // network device.
                Platform.runLater(() -> {

                    // Add the new device to the list
                    StringLabel newDeviceLabel = new StringLabel(newDevice.getHostAddress());
                    newDeviceLabel.setUserData(newDevice);

                    boardPortList.getItems().add(newDeviceLabel);

                });

                lastDeviceAmount++;

            }
            
            updateProgressBarPercentage();
            
        }
        
        // A saved network address can only match once the scan has listed it, so reselection is
        // retried when polling stops.
        Platform.runLater(() -> {
            
            scanBGBar.setVisible(false);
            scanFGBar.setVisible(false);
            
            selectLastLoadedDevice();
            
        });
        
    }
    
    // Selects the last loaded device in the list of available serial ports and wireless devices
    private void selectLastLoadedDevice(){
        
        // Selects the last connected-to device, if present in the current list of
        // available devices
        String latestDevicePortName = null;
        // A missing or unreadable file, or a class that cannot be found, just leaves nothing
        // selected.
        try(ObjectInputStream lastConnectedFile = new ObjectInputStream(
                new FileInputStream(Main.getProgramFolderPath() + Main.latestBoardDescription))){

            latestDevicePortName = ((DeviceString)lastConnectedFile.readObject()).getUserStr();

        } catch (ClassNotFoundException | IOException ignored) {}

        // If a device was previously selected, and it is present in the list,
        // select it
        if(latestDevicePortName != null){

            for(StringLabel currentItem : boardPortList.getItems()){

                // A fresh label is compared, so the match depends on StringLabel equality rather
                // than identity. Every match is selected in turn; with the list's single selection
                // the last one wins.
                if(currentItem.equals(new StringLabel(latestDevicePortName))){

                    boardPortList.getSelectionModel().select(currentItem);

                }

            }

        }
        
    }
    
    // Executes a scan progress bar update after a certain time threshold expires
    private long lastProgressBarUpdate = 0;
    /**
     * Deferred redraw: after 10 ms the repeated call passes the time check above. An interrupt
     * only ends the wait early; the update still runs.
     */
    private final Runnable progressBarBGUpdate = () -> {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        updateProgressBarPercentage();
    };
    private Thread progressBarBGUpdateThread = null;
    
    // Updates the progress bar indicating the scan progress
    private void updateProgressBarPercentage(){
        
        // If a frequent progress bar update is required (more often than every
        // 10ms), instantiate a thread that issues a progress bar update after
        // the time period has elapsed
        if(System.nanoTime() - lastProgressBarUpdate < 10000000){
            if(progressBarBGUpdateThread == null || !progressBarBGUpdateThread.isAlive()){
                progressBarBGUpdateThread = new Thread(progressBarBGUpdate);
                progressBarBGUpdateThread.start();
            }
            return;
        }
        lastProgressBarUpdate = System.nanoTime();
        
        // Progress is read when this runs on the FX thread, not when it was queued, so a late run
        // shows the current value.
        Platform.runLater(() -> {
            
            // Attempt to update the scan progress
            if(NetworkScanner.getScanProgress() >= 0.0){

                if(!scanBGBar.isVisible()){
                    scanBGBar.setVisible(true);
                }
                if(!scanFGBar.isVisible()){
                    scanFGBar.setVisible(true);
                }

                scanBGBar.setProgress(NetworkScanner.getScanProgress());
                scanFGBar.setProgress(NetworkScanner.getScanProgress());

            }else{

                // Otherwise remove the progress bars if they are present
                scanBGBar.setVisible(false);
                scanFGBar.setVisible(false);

            }
            
        });
        
    }
    
    // Adds a network device to the list of available devices by typing its address
    public void addManualNetworkDevice(){
        
        // Reprompts after an address that cannot be resolved. Cancelling, an interface listing
        // error or an address with no matching menu entry ends without adding anything.
        while(true){
        
            // Ask the user to input an IP address
            final TextInputDialog IPinputField = new TextInputDialog();
            IPinputField.setTitle(languageBundle.getString("boardManager.port.addManualIP.title"));
            IPinputField.setHeaderText(languageBundle.getString(
                    "boardManager.port.addManualIP.header"));
            IPinputField.setContentText(languageBundle.getString(
                    "boardManager.port.addManualIP.content"));
            IPinputField.getDialogPane().getStylesheets().setAll(root.getStylesheets());

            final InetAddress manualIP;

            try {

                // Wait for the user to input the IP
                Optional<String> result = IPinputField.showAndWait();

                if(!result.isPresent()){
                    return;
                }

                // getByName accepts a literal IP and also a host name, which it resolves.
                manualIP = InetAddress.getByName(result.get());

            }catch(NoSuchElementException | UnknownHostException exception) {

                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.port.addManualIP.inputError") + "\n" + languageBundle.getString(
                        "error.detail") + "\n" + exception, ButtonType.OK);
                
                continue;
                
            }

            // Attempt to select the corresponding interface to resolve the input IP
            NetworkInterface IPInterface = null;
            try {

                // Scan every interface on the device
                for(NetworkInterface current : Collections.list(
                        NetworkInterface.getNetworkInterfaces())){

                    // If the interface can handle the input IP, set the IP interface
                    if(NetworkScanner.isSameFamily(current, manualIP)){

                        IPInterface = current;

                    }

                }

            } catch (SocketException exception) {
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.wirelessInterface.interfaceScan.error") + "\n" +
                        languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);

                return;
            }

            if(IPInterface == null){

                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.port.addManualIP.invalid"), ButtonType.OK);

                return;
            }

            MenuItem modifyMenu = null;

            // The interface must also appear in the selector, meaning it passed the filters in
            // loadNetworkInterfaces; it is found by display text.
            for(MenuItem currentElement : interfaceSelector.getItems()){

                if(currentElement.getText().equals(
                        getInterfaceDisplayString(IPInterface))){

                    modifyMenu = currentElement;
                    break;

                }

            }

            if(modifyMenu == null){
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.wirelessInterface.interfaceScan.inexistent"),
                        ButtonType.CLOSE);

                return;
            }

            // Simulate a click on the associated menu button
            modifyMenu.fire();

            // Add the manually added IP address to the list of available devices
            StringLabel newManualIP = new StringLabel(manualIP.getHostAddress());
            newManualIP.setUserData(manualIP);
            boardPortList.getItems().add(newManualIP);
            
            break;
            
        }
        
    }
    
    // Changes the timeout between hosts to consider as the scan timeout
    public void changeScanTimeout(){
        
        // Reprompts until the input parses as an int and setScanTimeout accepts it; cancelling
        // leaves the timeout unchanged.
        while(true){
        
            // Ask the user to input a timeout
            final TextInputDialog timeoutInputField = new TextInputDialog();
            timeoutInputField.setTitle(languageBundle.getString("boardManager.scanTimeout.title"));
            timeoutInputField.setHeaderText(languageBundle.getString(
                    "boardManager.scanTimeout.header") + "\n" +
                    languageBundle.getString("boardManager.scanTimeout.header.currentTimeout") +
                    " " + NetworkScanner.getScanTimeout() + "ms");
            timeoutInputField.setContentText(languageBundle.getString(
                    "boardManager.scanTimeout.prompt") + " [ms] : ");
            timeoutInputField.getDialogPane().getStylesheets().setAll(root.getStylesheets());

            // Stores the user input as a string
            Optional<String> result = timeoutInputField.showAndWait();

            if(!result.isPresent()){
                return;
            }

            // Stores the parsed timeout
            Integer newScanTimeout;

            try {

                // Attempt to parse the user input integer
                newScanTimeout = Integer.parseInt(result.get());

            }catch(NumberFormatException exception) {

                // If it fails, inform the user that the input is malformed
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.scanTimeout.inputError"), ButtonType.OK);
                
                continue;
                
            }

            try {
                // Try and set the new scan timeout
                NetworkScanner.setScanTimeout(newScanTimeout);
            } catch (IllegalArgumentException exception) {

                // If it fails, inform the user that the input is malformed
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.scanTimeout.error") + "\n" + languageBundle.getString(
                        "error.detail") + "\n" + exception.getMessage(), ButtonType.CLOSE);
                
                continue;
                
            }
            
            break;
            
        }
        
    }
    
    // Changes the port to connect to when scanning the network
    public void changeScanPort(){
        
        while(true){

            // Ask the user to input a port
            final TextInputDialog portInputField = new TextInputDialog();
            portInputField.setTitle(languageBundle.getString("boardManager.scanPort.title"));

            String portInputText = languageBundle.getString("boardManager.scanPort.header") + "\n"
                    + languageBundle.getString(
                    "boardManager.scanPort.header.current") + " " +
                    NetworkScanner.getScanPort();

            // The driver's default port is shown only when non-negative. With no driver loaded,
            // DriverException just drops that line.
            try{
                if(DriverLoader.driver().getDefaultWirelessPort() >= 0){

                    // Show the driver's default wireless port in the header
                    portInputText = portInputText.concat(
                            "\n" +
                                    languageBundle.getString(
                                    "boardManager.scanPort.header.default") +
                                    DriverLoader.driver().getDefaultWirelessPort());

                }
            } catch (DriverException ignored) {}

            portInputField.setHeaderText(portInputText);
            portInputField.setContentText(languageBundle.getString(
                    "boardManager.scanPort.prompt"));
            portInputField.getDialogPane().getStylesheets().setAll(root.getStylesheets());

            // Stores the user input as a string
            Optional<String> result = portInputField.showAndWait();

            if(!result.isPresent()){
                return;
            }

            try {
                // Try and set the new scan port
                NetworkScanner.setScanPort(Short.parseShort(result.get()));
            } catch (IllegalArgumentException exception) {

                // If it fails, inform the user that the input is malformed
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.scanPort.error") + "\n" + languageBundle.getString(
                        "error.detail") + "\n" + exception, ButtonType.CLOSE);
                
                continue;
                
            }
            
            break;
            
        }
        
    }
    
    // Loads the names of the drivers in the defined directory
    public void loadDriversList(){
        
        // Load the driver folder
        File driverFolder = new File(Main.getProgramFolderPath() + Main.driverFolderName);
        // A missing driver folder only shows an error; the current list is left as it was.
        if(!(driverFolder.exists() && driverFolder.isDirectory())){
            
            // Error if the folder is invalid
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                    "boardManager.driver.error.invalidFolder"), ButtonType.CANCEL);
            
        }else{
            
            // Stores the name of the latest driver file used, if present and accessible
            String savedDriverFileName = null;
            try {
                
                // The file holds the file name of the last chosen driver, such as "Board.class",
                // as written by doneCalled; if it cannot be read, no driver is preselected.
                savedDriverFileName = new String(Files.readAllBytes(
                        Paths.get(Main.getProgramFolderPath() + Main.latestDriverFileName)));
            } catch (IOException ignored) {}
            
            String[] driverFiles = driverFolder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".class");
                }
            });
            
            String[] imageFiles = driverFolder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    
                    // Check if any of the valid file extensions apply to the file
                    boolean validExtension = false;
                    for(String currentExtension : Main.imageFileExtensions){
                        if(name.endsWith(currentExtension)){
                            validExtension = true;
                        }
                    }
                    
                    return validExtension;
                }
            });
            
            String[] txtFiles = driverFolder.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".txt");
                }
            });
            
            boardDriverList.getItems().clear();
            
            // Add the drivers to the list
            for(int currentFile = 0; currentFile < driverFiles.length; currentFile++){
                
                HBox currentFileContainer = new HBox();
                
                // Remove the .class extension from the driver file name
                driverFiles[currentFile] = driverFiles[currentFile].replace(".class", "");
                
                // Add a label for the name of the driver
                Label driverLabel = new Label("");
                driverLabel.setMaxHeight(Double.MAX_VALUE);
                driverLabel.setAlignment(Pos.CENTER_LEFT);
                driverLabel.setMaxWidth(Double.MAX_VALUE);
                HBox.setHgrow(driverLabel, Priority.ALWAYS);
                
                // Add an ImageView with a picture of the driver
                String picFileName = null;
                for(String currentFileName : imageFiles){
                    // The regex strips only the last extension, so "board.v2.png" matches driver
                    // "board.v2". The first matching image is used.
                    if(currentFileName.replaceFirst("\\.([^\\.]+)$", "").equals(driverFiles[currentFile])){
                        picFileName = currentFileName;
                        break;
                    }
                }
                
                for(String currentFileName : txtFiles){
                    
                    if(currentFileName.replaceFirst("\\.([^\\.]+)$", "").equals(driverFiles[currentFile])){
                        
                        // Use the first line as title
                        final Scanner fileReader;
                        try {
                            fileReader = new Scanner(new File(
                                    driverFolder.getAbsolutePath()
                                            + File.separator + currentFileName));
                        } catch (FileNotFoundException exception) {
                            continue;
                        }
                        // The first line of the text file becomes the title; an empty title or file
                        // falls back to the class name below.
                        driverLabel.setText(fileReader.hasNextLine() ? fileReader.nextLine() : "");
                        fileReader.close();
                        
                        break;
                        
                    }
                    
                }
                if(driverLabel.getText().isEmpty()){
                    driverLabel.setText(driverFiles[currentFile]);
                }
                
                Image driverImage = new Image(new File(
                        driverFolder.getAbsolutePath() + File.separator +
                                picFileName).toURI().toString());
                ImageView driverImageViewer = new ImageView(driverImage);
                driverImageViewer.setEffect(new DropShadow());
                driverImageViewer.setFitHeight(100);
                driverImageViewer.setPreserveRatio(true);
                
                currentFileContainer.getChildren().addAll(driverLabel, driverImageViewer);
                // The .class File kept as user data is what doneCalled loads as the driver.
                currentFileContainer.setUserData(new File(driverFolder.getAbsolutePath() +
                        File.separator + driverFiles[currentFile] + ".class"));
                
                boardDriverList.getItems().addAll(currentFileContainer);
                
            }
            
            // Select the last used driver, if any of them match
            if(savedDriverFileName != null){
                
                for(int currentFile = 0; currentFile < driverFiles.length; currentFile++){
                    
                    // "Board.class" becomes "Board" to compare with names already stripped of the
                    // extension.
                    if(savedDriverFileName.replace(".class", "").equals(driverFiles[currentFile])){
                        
                        boardDriverList.getSelectionModel().select(currentFile);
                        return;
                    }
                    
                }
                
            }
            
        }
        
    }
    
    // Lets the user load a new driver jar package
    public void importDriver(){
        
        // File chooser to import new driver packages
        FileChooser fileSelector = new FileChooser();
        fileSelector.setTitle(languageBundle.getString("boardManager.driver.import.title"));
        
        // Filter to only select driver archives
        FileChooser.ExtensionFilter selectionFilter = new FileChooser.ExtensionFilter(
                languageBundle.getString("boardManager.driver.fileName"), "*.jar");
        fileSelector.getExtensionFilters().add(selectionFilter);
        
        Stage currentWindow = (Stage) boardPortList.getScene().getWindow();
        
        // Let the user select a file
        File selectedFile = fileSelector.showOpenDialog(currentWindow);
        
        // If the file selection failed, return
        if(selectedFile == null){
            return;
        }
        
        // Load all the drivers in the package, and stores all the
        // invalid files
        String invalidFiles;
        
        try {
            invalidFiles = DriverLoader.loadDriverPackage(selectedFile.getAbsolutePath(),
                    Main.getProgramFolderPath() + Main.driverFolderName);
        } catch (FileException exception) {
            // If the selected jar does not exist, inform the user
            Controller.showAlert(Alert.AlertType.ERROR, exception.toString(), ButtonType.CLOSE);
            return;
        }
        
        // The returned text lists files that could not be loaded and is empty when all loaded; the
        // driver list is reloaded in both cases.
        if(!invalidFiles.isEmpty()){
            
            Controller.showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString(
                            "boardManager.driver.import.invalidListTitle") + "\n" + invalidFiles,
                    ButtonType.FINISH);
            
        }
        
        // Reload the list of available drivers
        loadDriversList();
        
    }
    
    // Loads all the drivers included within the 'defaultDrivers.jar'
    // file
    public void reloadIntegratedDrivers(){
        
        String invalidFiles = "";
        // Attempt to load the drivers from 'defaultDrivers.jar'
        try {
            
            // Built-in drivers are unpacked into the same driver folder that imports use.
            invalidFiles = DriverLoader.loadDriverPackage(Main.getProgramFolderPath() + File.separator
                    + Main.defaultDriversName, Main.getProgramFolderPath() + Main.driverFolderName);
            
        } catch (IOException exception) {
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                    "boardManager.driver.reloadDriversBtn.error") + "\n" + languageBundle.getString(
                    "error.detail") + "\n" + exception.toString(), ButtonType.OK);
            return;
        }
        
        if(invalidFiles.length() > 0){
            Controller.showAlert(Alert.AlertType.WARNING,
                    languageBundle.getString(
                            "boardManager.driver.reloadDriversBtn.succesful.invalidFiles")
                            + "\n" + invalidFiles, ButtonType.OK);
        }else{
            Controller.showAlert(Alert.AlertType.CONFIRMATION,
                    languageBundle.getString(
                            "boardManager.driver.reloadDriversBtn.succesful.noInvalid"),
                    ButtonType.OK);
        }
        
        loadDriversList();
        
    }
    
    // Cancels the selector
    public void cancelCalled(){
        closeWindow();
    }
    
    // Loads the selected driver, connects to the selected board and closes the window
    public void doneCalled(){
        
        // Stores the currently selected driver index
        int selectedDriverIndex = boardDriverList.getSelectionModel().getSelectedIndex();
        
        // If no driver is selected, inform the user and return
        if(selectedDriverIndex < 0){
            Controller.showAlert(Alert.AlertType.INFORMATION, languageBundle.getString(
                    "boardManager.error.noDriverSelected"), ButtonType.OK);
            return;
        }
        
        // If no board is selected, ask the user if they just want to use the
        // driver
        boolean onlyDriver = false;
        int selectedBoardIndex = boardPortList.getSelectionModel().getSelectedIndex();
        // A selected header has no user data, so it counts as no board; the user can still choose
        // to load only the driver.
        if(selectedBoardIndex < 0
                ||boardPortList.getSelectionModel().getSelectedItem().getUserData()
                == null){
            
            Optional<ButtonType> result = Controller.showAlert(Alert.AlertType.CONFIRMATION,
                    languageBundle.getString(
                            "boardManager.error.noBoardSelectedDialog"),
                    ButtonType.YES, ButtonType.NO);
            
            // Any answer other than Yes cancels.
            if(result.get() != ButtonType.YES){
                return;
            }
            
            onlyDriver = true;
            
        }
        
        // Attempt to load the selected driver
        String selectedDriver = ((File)boardDriverList
                .getItems().get(selectedDriverIndex).getUserData()).getAbsolutePath();
        
        DriverLoader.unloadDriver();
        if((DriverLoader.driverPresent() && !DriverLoader.getDriverPath().equals(selectedDriver))
                || !DriverLoader.driverPresent()){
            
            try {
                
                DriverLoader.loadDriver(selectedDriver);
                
            } catch (IOException exception) {
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.error.driverLoad") + " '"
                        + selectedDriver + "':\n" + exception.toString(), ButtonType.CLOSE);
                
                return;
            }
            
        }
        
        // Save the selected driver to disk
        try {
            
            // The driver name is saved before any connection attempt, so it is remembered even if
            // connecting fails.
            PrintWriter driverFileNameOutput = new PrintWriter(
                    Main.getProgramFolderPath() + Main.latestDriverFileName);
            
            driverFileNameOutput.print(((File)boardDriverList.getSelectionModel()
                    .getSelectedItem().getUserData()).getName());
            
            driverFileNameOutput.close();
            
        } catch (IOException exception) {
            Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString(
                    "boardManager.error.driverSelectionSave"), ButtonType.OK);
        }
        
        // With only a driver, no connection is made and the saved board is left untouched.
        if(onlyDriver){
            closeWindow();
            return;
        }
        
        // Stores the currently selected device as an Object
        // to understand what type of device it is
        Object device = boardPortList.getSelectionModel().getSelectedItem()
                .getUserData();
        String deviceAddress = null;
        boolean isNetworkDevice = false;
        
        // User data tells the device kind: SerialPort for serial entries, InetAddress for network
        // entries.
        if(device instanceof SerialPort){
            
            // Verify that the selected port is still present
            if(!isPresent((SerialPort) device)){
                Controller.showAlert(Alert.AlertType.ERROR,
                                      languageBundle.getString(
                                              "boardManager.error.serialUnavailable"),
                                      ButtonType.OK);
                return;
            }
            
            deviceAddress = ((SerialPort)device).getSystemPortName();
            
        }else if(device instanceof InetAddress){
            
            // If the selected InetAddress cannot be reached, inform the user
            try {
                // isReachable waits up to 1000 ms. A false result becomes an IOException so both
                // failures share one alert.
                if (!((InetAddress)device).isReachable(1000)) {
                    throw new IOException(languageBundle.getString(
                            "boardManager.error.devUnreachable"));
                }
            } catch(IOException exception) {
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.error.cannotReach") + "\n" + languageBundle.getString(
                        "error.detail") + "\n" + exception.getMessage(), ButtonType.OK);
                return;
            }
            
            deviceAddress = ((InetAddress)device).getHostAddress();

            isNetworkDevice = true;
            
        }
        
        // Attempt to connect to the selected board
        try {
            
            // If a connection is already active with the board,
            // disconnect it
            if(DriverLoader.driver().getBoardPortDescription() != null){
                // An existing connection is closed first; a failure here lands in the outer
                // IOException catch, while connection failures have their own inner catch.
                DriverLoader.driver().boardDisconnect();
            }
            
            // A driver counts as wireless when its default wireless port is non-negative, and that
            // must match the kind of device chosen.
            if((DriverLoader.driver().getDefaultWirelessPort() >= 0) != isNetworkDevice){
                
                String errorStr;
                
                if(DriverLoader.driver().getDefaultWirelessPort() >= 0 && !isNetworkDevice){
                    
                    errorStr = languageBundle.getString(
                            "boardManager.error.incompatible.serialToWireless");
                    
                }else{
                    
                    errorStr = languageBundle.getString(
                            "boardManager.error.incompatible.wirelessToSerial");
                    
                }
                
                Controller.showAlert(Alert.AlertType.ERROR, errorStr, ButtonType.CLOSE);
                
                return;
            }
            
            // Connect to the selected device
            try {

                DriverLoader.driver().boardConnect(deviceAddress);

            } catch (IOException | IllegalArgumentException exception) {

                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                        "boardManager.error.connection")
                        + " '" + boardPortList.getItems().get(selectedBoardIndex)
                        + "'\n" + languageBundle.getString(
                        "error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);

                return;

            }
            
        } catch (DriverException exception) {
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                    "boardManager.error.noDriver") + "\n" + languageBundle.getString(
                    "error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
            return;
        } catch (IOException exception) {
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString(
                    "boardManager.error.disconnect") + "\n" + languageBundle.getString(
                    "error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
            return;
        }
        
        // Save the selected port to disk
        try {
            
            // The device is saved only after a successful connection; selectLastLoadedDevice reads
            // it back to preselect the entry.
            DeviceString deviceStr = new DeviceString(
                    boardPortList.getSelectionModel().getSelectedItem().getText(),
                    deviceAddress);
            
            ObjectOutputStream boardDescriptionOutput = new ObjectOutputStream(new FileOutputStream(
                    Main.getProgramFolderPath() + Main.latestBoardDescription));
            
            boardDescriptionOutput.writeObject(deviceStr);
            
            boardDescriptionOutput.close();
            
        } catch (IOException exception) {
            Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString(
                    "boardManager.error.boardSelectionSave"), ButtonType.OK);
        }
        
        closeWindow();
        
    }
    
    // Verifies that a SerialPort is still present
    private boolean isPresent(SerialPort input){
        
        // The port is present if an identical one can be found
        for(SerialPort current : SerialPort.getCommPorts()){
            
            // Ports are matched by location, so the same physical port found in a new enumeration
            // counts as present.
            if(current.getPortLocation().equals(input.getPortLocation())){
                return true;
            }
        }
        
        return false;
    }
    
    // Closes the current window
    private void closeWindow(){
        
        // If a scan was running, cancel it
        if(scanResultThread != null){
            
            // Stop the thread if it is still running
            if(scanResultThread.isAlive()){
                // The interrupt makes the poller cancel the network scan before it ends.
                scanResultThread.interrupt();
            }
            
        }
        
        // Close the selector
        Stage currentStage = (Stage)boardPortList.getScene().getWindow();
        // A close request is fired instead of closing the stage directly, so any close-request
        // handler on the stage runs as it would for the window's close button.
        currentStage.fireEvent(new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST));
        
    }
    
}
