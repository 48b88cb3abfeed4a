package ch.bruker.jac.logic;

import ch.bruker.jac.JacUtil;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.File;

/**
 * exchanges commands with the operating system through empty files in RAM temp directories
 * the file name is the command
 */
public class SystemCommand {
  /**
   * commands that get executed in some script
   */
  public enum ApplicationCommand {

    REBOOT("reboot"),

    UNMOUNT_USB_STICK("unmount_usb_stick"),

    RESTART_USB_POLLING("restart_usb_polling");

    public File commandFile;
    public String command;

    private ApplicationCommand(String command) {
      commandFile = new File(JacUtil.JAC_CMD_APP_TO_OS_RAM_TEMP_PATH + command);
      this.command = command;
    }

    public String getValue() {
      return command;
    }
  }

  /**
   * commands that are polled by the application
   * the file does not contain any content
   */
  public enum ScriptCommand {
    SHUTDOWN("shutdown");

    // the full path to the command and the commands itself
    public File commandFile;
    public String command;

    private ScriptCommand(String command) {
      this.commandFile = new File(JacUtil.JAC_CMD_APP_TO_OS_RAM_TEMP_PATH + command);
      this.command = command;
    }

    @Override
    public String toString() {
      return command;
    }
  }

  private static File osToAppCommandDir = new File(JacUtil.JAC_CMD_OS_TO_APP_RAM_TEMP_PATH);

  /**
   * get a script command if available and remove the file
   */
  public synchronized static ScriptCommand get() {
    try {
      File[] files = osToAppCommandDir.listFiles(); // check if there are files
      if (files != null) {
        for (File f : files) {
          String name = f.getName();
          ScriptCommand command;
          try {
            // Matches against the enum constant name in upper case, so "shutdown" and "SHUTDOWN"
            // are both accepted.
            command = ScriptCommand.valueOf(name.toUpperCase());
          } catch (IllegalArgumentException e) {
            command = null;
          }
          // Every file looked at is deleted, known or not, so an unknown file is reported only
          // once. Files after the first known command stay for a later call, and listFiles gives
          // no fixed order.
          f.delete(); // consume the command file
          if (command != null) {
            BUtil.println("Received system command: \"" + command.toString() + "\"");
            return command; // only one command at a time
          }
          BUtil.println("Received unknown system command: \"" + name + "\"");
        }
      }
    } catch (Exception e) {
    }
    return null;
  }

  /**
   * simply write the command into the file
   * the synchronized statement just locks the application part because the OS part ignores synchronized statements anyway
   */
  public synchronized static boolean set(ApplicationCommand command) {
    boolean success = false;
    try {
      // The file stays empty because its name is the command. Any failure returns false.
      BFileUtil.writeTextFile(command.commandFile, "");
      success = true;
    } catch (Exception e) {
      success = false;
    }
    return success;
  }
}
