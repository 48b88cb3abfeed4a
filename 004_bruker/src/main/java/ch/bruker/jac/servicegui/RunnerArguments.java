/*
 * Parses the application's command-line arguments into package-visible fields, then logs a summary
 * of them. parse tests every argument against every option pattern using full-string matches. A
 * later occurrence of the same option overwrites an earlier one, and a value that fails to convert
 * is silently dropped. After the loop it builds guiProps, compares the number of recognized
 * options with the argument count, and logs a warning and usage text if they differ. The nested
 * ExportProps and GuiProps types carry the export request and window settings derived here.
 */
package ch.bruker.jac.servicegui;

import ch.bruker.jac.servicegui.systems.JacType;
import ch.bruker.jac.servicegui.systems.Settings;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableSet;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.Interval;

/**
 * A class for the arguments passed into the application.
 */
@SuppressWarnings("javadoc")
public class RunnerArguments {
    /**
     * Window and feature flags start false and are set only by an argument that is exactly the
     * flag text. Repeating a flag still counts as one recognized argument.
     */
    boolean developerGui = false;
    boolean maximized = false;
    boolean undecorated = false;
    boolean alwaysOnTop = false;
    boolean noTimeServer = false;
    
    /**
     * Null means the option was absent or its numbers could not be parsed as int.
     */
    Point position = null;
    Dimension size = null;

    /**
     * Holds whatever JacType.getByTypeName returns for the text, and a null result is treated as
     * "not given" in the counts and logs below.
     */
    JacType systemType = null;
    /**
     * Stays at its previous value, null if never set, when the -ip value cannot be resolved.
     */
    InetAddress ipAddress = null;
    int port = 0; // Port = 0 means: use default.
    String proxyPath = null;
    File dataFolder = null;
    /**
     * Set only when the whole -export argument and any -csv companion parse without an exception.
     */
    ExportProps exportingProperties = null;
    /**
     * Null until parse runs, and parse always assigns it after the argument loop.
     */
    GuiProps guiProps = null;
    String soapOrCorba = null;
    String openAtPath = null;
    String initialUser = null;
    String initialPassword= null;
    String initialUserLevel = null;
    
    /**
     * File named by -log, wrapped as given without checking that it exists.
     */
    File logDestination = null;
    
    /**
     * Fills the fields from args, so it must run before any field or guiProps is read. An argument
     * matching no pattern changes nothing here and only shows up as a count mismatch in the
     * warning.
     */
    public void parse(final String[] args) {
        
        // Full-match pattern with an optional quote on each side and a reluctant group, so
        // -openat="C:\data" yields C:\data and -openat=C:\data yields the same. The same
        // quote-stripping shape is reused by the other path and text options below.
        final Pattern openAt = Pattern.compile("-openat=\"?(.*?)\"?");
        
        // Pattern for system type
        final Pattern systemTypePattern = Pattern.compile("-type=\"?(.*?)\"?");
        
        // Pattern for ip address
        final Pattern ipAddressPattern = Pattern.compile("-ip=(.*)");
        
        // Pattern for port (w/o that, use default)
        final Pattern portPattern = Pattern.compile("-port=(.*)");
                
        // Pattern for proxy path.
        final Pattern proxyPathPattern = Pattern.compile("-proxyPath=\"?(.*?)\"?");
        
        // Pattern for data folder
        final Pattern dataFolderPattern = Pattern.compile("-datafolder=\"?(.*?)\"?");
        
        // Pattern for logfile:
        final Pattern programLogfilePattern = Pattern.compile("-log=\"?(.*?)\"?");
        
        // Patterns for data export:
        final Pattern exportAddressPattern = Pattern.compile("-export=\"?(.*?)\"?,(.*?),(.*?),(.*?)");
        // The interval must be digits. For -csv=60,a,b group 1 is 60 and group 2 is "a,b", which
        // is split later.
        final Pattern csvExportPattern = Pattern.compile("-csv=\"?(\\d+),?(.*)?\"?"); // Interval, list of parameters
            // Result: [0]: This String containing all matching input, [1]: interval, [2] parameters


        // Pattern for soap/corba 
        final Pattern connectionPattern = Pattern.compile("-connection=(soap|corba)");
        
        // Pattern for initial login information:
        final Pattern userPattern = Pattern.compile("-user=\"?(.*?)\"?");
        final Pattern passwordPattern = Pattern.compile("-password=\"?(.*?)\"?");
        final Pattern userLevelPattern = Pattern.compile("-userLevel=\"?(.*?)\"?");
        
        // Pattern for loading the developer gui
        final Pattern developerGuiPattern = Pattern.compile("-devGui");
        
        // GUI Properties
        final Pattern undecoratedPattern = Pattern.compile("-undecorated");
        final Pattern maximizedPattern = Pattern.compile("-maximized");
        final Pattern alwaysOnTopPattern = Pattern.compile("-alwaysOnTop");
        final Pattern positionPattern = Pattern.compile("-position=(\\d+),(\\d+)");
        // The equals sign is optional here, so both -size=800x600 and -size800x600 give width 800
        // and height 600.
        final Pattern sizePattern = Pattern.compile("-size=?(\\d+)x(\\d+)");        
        final Pattern noTimeServerPattern = Pattern.compile("-noTimeServer");

        // Each argument is checked against all patterns, not just the first one that matches. The
        // -user= and -userLevel= patterns cannot both match one argument, because -user must be
        // followed directly by an equals sign.
        for (final String arg : args) {

            // Open At
            final Matcher openAtMatcher = openAt.matcher(arg);
            if (openAtMatcher.matches()) {
                openAtPath = openAtMatcher.group(1);
                // Pushes the path into the global settings at once, during parsing, not after all
                // arguments are read.
                Settings.openDialogPath.setOverride(openAtPath);
            }

            // System Type
            final Matcher systemTypeMatcher = systemTypePattern.matcher(arg);
            if (systemTypeMatcher.matches()) {
                final String systemTypeString = systemTypeMatcher.group(1);
                systemType = JacType.getByTypeName(systemTypeString);
            }
            
            // IP Address
            final Matcher ipAddressMatcher = ipAddressPattern.matcher(arg);
            if (ipAddressMatcher.matches()) {
                try {
                    final String ipAddressString = ipAddressMatcher.group(1);
                    // Accepts a literal address or a host name; a host name is resolved through
                    // the system resolver here. On failure the previous value is kept.
                    ipAddress = InetAddress.getByName(ipAddressString);
                // Skip if no valid address has been input.
                } catch (final UnknownHostException e) { }
            }
            
            // Port
            final Matcher portMatcher = portPattern.matcher(arg);
            if (portMatcher.matches()) {
                try {
                    final String portString = portMatcher.group(1);
                    // The pattern takes any text, so a value like -5 parses and is stored.
                    // Non-numeric text leaves port at its previous value.
                    port = Integer.parseInt(portString);
                } catch (final NumberFormatException e) {
                    // Nothing. Port remains 0
                }
            }
            
            // Proxy path
            final Matcher proxyPathMatcher = proxyPathPattern.matcher(arg);
            if (proxyPathMatcher.matches()) {
                proxyPath = proxyPathMatcher.group(1);
            }
            
            // Data folder
            final Matcher dataFolderMatcher = dataFolderPattern.matcher(arg);
            if (dataFolderMatcher.matches()) {
                final String dataFolderString = dataFolderMatcher.group(1);
                dataFolder = new File(dataFolderString);
            }
            
            // Logfile
            final Matcher programLogfileMatcher = programLogfilePattern.matcher(arg);
            if (programLogfileMatcher.matches()) {
                final String programLogfileString = programLogfileMatcher.group(1);
                logDestination = new File(programLogfileString);
            }
            
            // Data export
            final Matcher exportAddressMatcher = exportAddressPattern.matcher(arg);
            // Group 1 is the path up to the first comma, and the last group takes everything after
            // the third comma. Any parse failure in this block drops the whole export option.
            if (exportAddressMatcher.matches()) {
                try {
                    final File path = new File(exportAddressMatcher.group(1));
                    final boolean includeSysMsg = SGUtils.parseBoolean(exportAddressMatcher.group(2));
                    DateTime start = SGUtils.DATE_FORMATTER.parseDateTime(exportAddressMatcher.group(3));
                    DateTime end = SGUtils.DATE_FORMATTER.parseDateTime(exportAddressMatcher.group(4));
                    //Export includes end day. Extend range to include this day.
                    end = end.plusDays(1);
    
                    ExportFormat format = ExportFormat.SERVICE_GUI;
                    long interval = 0;
                    
                    // One builder serves the whole scan, so parameters from several -csv arguments
                    // accumulate, while format and interval come from the last one.
                    final ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
                    Set<String> params = null;
                    final String[] args2 = args;
                    // The -csv option is looked at only here, inside a matched -export. A -csv
                    // argument without -export sets nothing and counts as unrecognized.
                    for (final String arg2 : args2) {
                        final Matcher csvExportMatcher = csvExportPattern.matcher(arg2);
                        if (csvExportMatcher.matches()) {
                            format = ExportFormat.CSV;
                            // A number too large for long throws here, and the catch below
                            // discards the entire export option.
                            interval = Long.parseLong(csvExportMatcher.group(1));
                            final String paramsString = csvExportMatcher.group(2);
                            if (paramsString != null) {
                                final String[] p = paramsString.split(",");
                                // split drops trailing empty strings, so a value made only of
                                // commas, such as ",", yields an empty array. An empty-string
                                // entry is then used as the marker for "no parameter names".
                                if (p.length == 0) {
                                    builder.add("");
                                } else {
                                    for (final String s : p) {
                                        builder.add(s);
                                    }
                                }
                            } else {
                                // csv, but no parameters
                                builder.add(""); 
                            }
                            // Rebuilt after each matching -csv, so params reflects every parameter
                            // collected so far. It stays null when no -csv argument exists.
                            params = builder.build();
                        }
                    }
                    
                    // Joda's Interval constructor rejects an end before the start. That exception
                    // is caught below, so a reversed date range silently means no export.
                    exportingProperties = new ExportProps(path, new Interval(start, end), includeSysMsg, format, interval, params);
                } catch (final Exception e) {
                    // Invalid export argument, skip it.
                }
            }

            // SOAP/Corba
            final Matcher connectionMatcher = connectionPattern.matcher(arg);
            // Only the exact lowercase words soap or corba match.
            if (connectionMatcher.matches()) {
                soapOrCorba = connectionMatcher.group(1);
            }
            
            // User
            final Matcher userMatcher = userPattern.matcher(arg);
            if (userMatcher.matches()) {
                initialUser = userMatcher.group(1);
            }

            // Password
            final Matcher passwordMatcher = passwordPattern.matcher(arg);
            if (passwordMatcher.matches()) {
                initialPassword = passwordMatcher.group(1);
            }
            
            // User Level
            final Matcher userLevelMatcher = userLevelPattern.matcher(arg);
            if (userLevelMatcher.matches()) {
                initialUserLevel = userLevelMatcher.group(1);
            }
            
            // Developer gui
            final Matcher developerGuiMatcher = developerGuiPattern.matcher(arg);
            if (developerGuiMatcher.matches()) {
                developerGui = true;
            }
            
            // Undecorated
            final Matcher undecoratedMatcher = undecoratedPattern.matcher(arg);
            if (undecoratedMatcher.matches()) {
                undecorated = true;
            }
            
            // Maximized
            final Matcher maximizedMatcher = maximizedPattern.matcher(arg);
            if (maximizedMatcher.matches()) {
                maximized = true;
            }
            
            // Always On Top
            final Matcher alwaysOnTopMatcher = alwaysOnTopPattern.matcher(arg);
            if (alwaysOnTopMatcher.matches()) {
                alwaysOnTop = true;
            }
            
            // Position
            final Matcher positionMatcher = positionPattern.matcher(arg);
            // Digits can still overflow int. For example, -position=99999999999,0 throws here and
            // resets position to null.
            if (positionMatcher.matches()) {
                try {
                    final int x = Integer.parseInt(positionMatcher.group(1));
                    final int y = Integer.parseInt(positionMatcher.group(2));
                    position = new Point(x,y);
                } catch (final NumberFormatException numberFormatException) {
                    position = null;
                }
            }
            
            // Size
            final Matcher sizeMatcher = sizePattern.matcher(arg);
            if (sizeMatcher.matches()) {
                try {
                    final int w = Integer.parseInt(sizeMatcher.group(1));
                    final int h = Integer.parseInt(sizeMatcher.group(2));
                    size = new Dimension(w,h);
                } catch (final NumberFormatException numberFormatException) {
                    size = null;
                }
            }
            
            // No local time
            final Matcher noTimeServerMatcher = noTimeServerPattern.matcher(arg);
            if (noTimeServerMatcher.matches()) {
                noTimeServer = true;
            }
        }
        
        // The gui properties
        guiProps = new GuiProps(undecorated, maximized, alwaysOnTop, position, size);
        
        // Verbose info for the arguments.
        final int nrOfValidArgs = 
                (systemType == null ? 0 : 1) +
                (ipAddress == null ? 0 : 1) +
                (port == 0 ? 0 : 1) + 
                (proxyPath == null ? 0 : 1) + 
                (dataFolder == null ? 0 : 1) +
                (logDestination == null ? 0 : 1) +                 
                (exportingProperties == null ? 0 : exportingProperties.exportFormat == ExportFormat.SERVICE_GUI ? 1 : 2) +
                (soapOrCorba == null ? 0 : 1) +
                (openAtPath == null ? 0 : 1) +
                (initialUser == null ? 0 : 1)   +
                (initialPassword == null ? 0 : 1)   +
                (initialUserLevel == null ? 0 : 1)   +
                (developerGui ? 1 : 0) +
                (undecorated ? 1 : 0) +
                (maximized ? 1 : 0) +
                (alwaysOnTop ? 1 : 0) +
                (position == null ? 0 : 1) +
                (size == null ? 0 : 1) +
                (noTimeServer ? 1 : 0);
        
        // A mismatch only logs; parsing is never aborted, and the recognized values stay in
        // effect.
        if (nrOfValidArgs != args.length) {
            SGUtils.log("Recognized arguments: " + 
                    (systemType == null ? "" : "system type, ") +
                    (ipAddress == null ? "" : "IP address, ") +
                    (port == 0 ? "" : "port, ") +
                    (proxyPath == null ? "" : "proxy path, ") +
                    (logDestination == null ? "" : "program logfile, ") +
                    (exportingProperties == null ? "" : "data exporting, ") +
                    (soapOrCorba == null ? "" : "connection, ") +
                    (undecorated ? "undecorated, " : "") +
                    (maximized ? " maximized, " : "") +
                    (alwaysOnTop ? "alwaysOnTop, " : "") +
                    (position == null ? "" : "position, ") +
                    (size == null ? "" : "size, ") +
                    (noTimeServer ? "noTimeServer, " : ""));
            
            SGUtils.log(
                "Warning: Not all arguments are valid. Args: " + argsForLog(args) + "\n" +
                "Possible arguments are:"+ "\n" +
                
                "\t\t\t-openat=<path for open-dialogs>"+ "\n" +
                
                "\t\t\t-type=<system type>"+ "\n" +
                
                "\t\t\t-ip=<IP address>"+ "\n" +
                "\t\t\t-port=<port> (for NAT)"+ "\n" +
                "\t\t\t-proxyPath=<path>" +
                        "(-ip also necessary, ip of proxy host)"+ "\n" +
                
                "\t\t\t-log=<path>"+ "\n" +
                "\t\t\t-export=<path>,<incl_sys_msg>,<startdate>,<enddate> (GMT, " + "MM/dd/yyyy" + ")" + "\n" +
                "\t\t\t-csv=<interval [s]>,<param1>,<param2>,... (csv export, only valid if used together with -export=...; params are optional, all parameters used if omitted)" + "\n" +
                
                "\t\t\t-undecorated" + "\n" +
                "\t\t\t-maximized, overrides -size" + "\n" +
                "\t\t\t-alwaysOnTop"+ "\n" +

                "\t\t\t-position=<x>,<y> (top left corner, pixel)"+ "\n" +
                "\t\t\t-size=<width>x<height> (pixel)"+ "\n" +
                "\t\t\t-noTimeServer"
            );
        }

        // Report the parsed arguments.
        final boolean anyArguments = 
                systemType != null ||
                ipAddress != null ||
                port != 0 ||
                proxyPath != null ||
                dataFolder != null ||
                exportingProperties != null || 
                soapOrCorba != null ||
                openAtPath != null ||
                logDestination != null ||
                initialUser != null ||
                initialPassword != null ||
                initialUserLevel != null ||
                developerGui ||
                undecorated ||
                maximized ||
                alwaysOnTop ||
                position != null ||
                size != null ||
                noTimeServer;
                
        // Decides between the "no arguments" line and the per-option report, using the same null,
        // zero and false tests as the count above.
        if (!anyArguments) {
            SGUtils.log("No arguments passed.");
        } else {
            SGUtils.log("Parsed arguments:");
         
            if (systemType != null) {
                SGUtils.log("\tSystem Type: %s", systemType);
            }
            if (ipAddress != null) {
                SGUtils.log("\tIP Address: %s", ipAddress);
            }
            if (port != 0) {
                SGUtils.log("\tWeb-Port: %d", port);
            }
            if (proxyPath != null) {
                SGUtils.log("\tProxy Path: %s", proxyPath);
            }
            if (dataFolder != null) {
                SGUtils.log("\tData Folder: %s", dataFolder);
            }
            if (exportingProperties != null) {
                SGUtils.log("\tExport: %s", exportingProperties);
            }
            if (soapOrCorba != null) {
                SGUtils.log("\tSOAP/Corba preference: %s", soapOrCorba);
            }
            if (initialUser != null) {
                SGUtils.log("\tInintial user: %s", initialUser);
            }
            if (initialPassword != null) {
                // Prints a fixed mask instead of the stored value.
                SGUtils.log("\tInitial password: %s", "**************");
            }
            if (initialUserLevel != null) {
                SGUtils.log("\tInitial user level: %s", initialUserLevel);
            }
            if (developerGui) {
                SGUtils.log("\tLoading/Using developer gui");
            }
            if (undecorated) {
                SGUtils.log("\tNo frame decoration");
            }
            if (maximized) {
                SGUtils.log("\tMaximized gui");
            }
            if (alwaysOnTop) {
                SGUtils.log("\tGui always on top");
            }
            if (position != null) {
                SGUtils.log("\tGui position (x,y): %d,%d", position.x, position.y);
            }
            if (size != null) {
                SGUtils.log("\tGui size (width,height): %d,%d", size.width, size.height);
            }
            if (noTimeServer) {
                SGUtils.log("\tGui without local time information");
            }
        }
    }
        
    /**
     * Is true iff the user wants to login as developer (and has passed the credentials as command line argument.
     * 
     * @return true iff there is a activated developer login
     */
    public boolean developerLogin() {
        // A case-sensitive prefix test, so a level of "developer" gives true, "Dev" gives false,
        // and an absent level gives false.
        return initialUserLevel != null ? initialUserLevel.startsWith("dev") : false;
    }
    
    /**
     * Works on a clone so the caller's array is left unchanged, and replaces the whole of each
     * -password= argument with a fixed mask before Arrays.toString formats it as "[a, b]".
     */
    private static String argsForLog(final String[] args) {
        final String[] masked = args.clone();
        for (int i = 0; i < masked.length; i++) {
            if (masked[i].startsWith("-password=")) {
                masked[i] = "-password=**************";
            }
        }
        return Arrays.toString(masked);
    }
    
    /**
     * SERVICE_GUI is chosen when no -csv argument accompanies -export. CSV is chosen when at least
     * one does.
     */
    enum ExportFormat { SERVICE_GUI, CSV
    }
    /**
     * Export request built by parse from the -export argument and optional -csv arguments.
     */
    static class ExportProps {
        final File exportPath;
        final Interval span;
        final boolean includeSysMsgLog;
        
        ExportFormat exportFormat;
        /**
         * Interval taken from -csv, and 0 in SERVICE_GUI mode.
         */
        final long csvInterval;
        /**
         * Null in SERVICE_GUI mode, and in CSV mode a set that may hold only the empty-string
         * marker.
         */
        final Set<String> csvParameters;
        
        @Override
        public String toString() {
            
            MoreObjects.ToStringHelper tsh = 
                MoreObjects.toStringHelper(this)
                    .add("destination", exportPath)
                    .add("range", span)
                    .add("format", exportFormat);
            
            // The CSV fields are shown only in CSV mode, where they carry values. includeSysMsgLog
            // is never included in the text.
            if (exportFormat == ExportFormat.CSV) {
                tsh = tsh
                    .add("csvInterval", csvInterval)
                    .add("csvParameters", csvParameters);
            }
            return tsh.toString(); 
        }
        
        
        ExportProps(final File exportPath, final Interval span, final boolean includeSysMsgLog, final ExportFormat format, final long csvInterval, final Set<String> csvParameters) {
            this.exportPath = exportPath;
            this.span = span;
            this.includeSysMsgLog = includeSysMsgLog;
            this.exportFormat = format;
            this.csvInterval = csvInterval;
            this.csvParameters = csvParameters;
        }
    }
    
    /**
     * Window settings snapshot built once at the end of parse, and null means "not given" for
     * position and size.
     */
    static class GuiProps {
        final boolean maximized;
        final boolean undecorated;
        final boolean alwaysOnTop;
        final Point position;
        final Dimension size;
        
        /**
         * The arguments come in the order undecorated, maximized; a caller that swaps them would
         * exchange the two flags.
         */
        GuiProps(final boolean undecorated, final boolean maximized, final boolean alwaysOnTop, final Point position, final Dimension size) {
            this.maximized = maximized;
            this.undecorated = undecorated;
            this.alwaysOnTop = alwaysOnTop;
            this.position = position;
            this.size = size;
        }
        
        /**
         * All flags off, and no position or size.
         */
        GuiProps() {
            this(false, false, false, null, null);
        }
    }
}
