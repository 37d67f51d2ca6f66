/*
 * Drives the desktop through simulated input: it puts text on the system clipboard and can press
 * the platform paste shortcut, presses Enter, types digits on the numeric keypad, and runs a
 * command whose output goes to ErrorLog. Each input method creates its own java.awt.Robot with an
 * auto-delay, in milliseconds, applied after every generated event. Each method logs any failure
 * instead of rethrowing it. The paste shortcut uses HardwareId.detectPlatform to choose Command on
 * macOS and Control on other platforms.
 */
package app.desktop.support;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

public class RobotInput {
    /**
     * Milliseconds the Robot waits after each generated event when the caller gives no delay.
     */
    public static final int DEFAULT_DELAY = 20;

    public static void pasteText(String text, boolean pressPaste) {
        pasteTextWithDelay(text, pressPaste, DEFAULT_DELAY);
    }

    public static void pasteTextWithDelay(String text, boolean pressPaste, int delay) {
        try {
            // Get clipboard and build content
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent clipboardContent = new ClipboardContent();

            // Add text to clipboard
            clipboardContent.putString(text);
            clipboard.setContent(clipboardContent);

            // With pressPaste false the text only replaces the clipboard contents and no keys are
            // sent.
            if(pressPaste) {
                // Init robot
                Robot robot = new Robot();
                robot.setAutoDelay(delay);

                int controlKeyCode = KeyEvent.VK_CONTROL;
                if(HardwareId.detectPlatform() == HardwareId.OsType.MAC) {
                    controlKeyCode = KeyEvent.VK_META;
                }

                // Ctrl + V
                robot.keyPress(controlKeyCode);
                robot.keyPress(KeyEvent.VK_V);
                robot.keyRelease(controlKeyCode);
                robot.keyRelease(KeyEvent.VK_V);
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    public static void pressEnter() {
        pressEnterWithDelay(DEFAULT_DELAY);
    }

    public static void pressEnterWithDelay(int delay) {
        try {
            // Creating a Robot throws AWTException, or HeadlessException where no display is
            // available; either is caught and logged.
            Robot robot = new Robot();
            robot.setAutoDelay(delay);
            robot.keyPress(KeyEvent.VK_ENTER);
            robot.keyRelease(KeyEvent.VK_ENTER);
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    public static void typeNumber(String number, int delay) {
        try {
            // Init robot
            Robot robot = new Robot();
            robot.setAutoDelay(delay);

            //See KeyEvent javadoc for other constants
            char[] numberArray = number.toCharArray();
            // Only the characters 0 to 9 produce keys and anything else is skipped, so "12.5"
            // types 1, 2, 5.
            for (char c : numberArray) {
                if (c == '0') {
                    robot.keyPress(KeyEvent.VK_NUMPAD0);
                    robot.keyRelease(KeyEvent.VK_NUMPAD0);
                } else if (c == '1') {
                    robot.keyPress(KeyEvent.VK_NUMPAD1);
                    robot.keyRelease(KeyEvent.VK_NUMPAD1);
                } else if (c == '2') {
                    robot.keyPress(KeyEvent.VK_NUMPAD2);
                    robot.keyRelease(KeyEvent.VK_NUMPAD2);
                } else if (c == '3') {
                    robot.keyPress(KeyEvent.VK_NUMPAD3);
                    robot.keyRelease(KeyEvent.VK_NUMPAD3);
                } else if (c == '4') {
                    robot.keyPress(KeyEvent.VK_NUMPAD4);
                    robot.keyRelease(KeyEvent.VK_NUMPAD4);
                } else if (c == '5') {
                    robot.keyPress(KeyEvent.VK_NUMPAD5);
                    robot.keyRelease(KeyEvent.VK_NUMPAD5);
                } else if (c == '6') {
                    robot.keyPress(KeyEvent.VK_NUMPAD6);
                    robot.keyRelease(KeyEvent.VK_NUMPAD6);
                } else if (c == '7') {
                    robot.keyPress(KeyEvent.VK_NUMPAD7);
                    robot.keyRelease(KeyEvent.VK_NUMPAD7);
                } else if (c == '8') {
                    robot.keyPress(KeyEvent.VK_NUMPAD8);
                    robot.keyRelease(KeyEvent.VK_NUMPAD8);
                } else if (c == '9') {
                    robot.keyPress(KeyEvent.VK_NUMPAD9);
                    robot.keyRelease(KeyEvent.VK_NUMPAD9);
                }
            }
        } catch (Exception e) {
            ErrorLog.logException(e);
        }
    }

    public static void runCommand(String command) {
        String line;
        try {
            ErrorLog.logMessage("Execute: " + command);
            // Runtime.exec(String) splits the command on whitespace and runs it without a shell,
            // so quoting, pipes and redirection aren't interpreted.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader bri = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Reads standard output line by line until the process closes it, so this blocks while
            // the command runs; standard error isn't read here.
            while ((line = bri.readLine()) != null) {
                ErrorLog.logMessage(line);
            }
            bri.close();
        } catch (IOException e) {
            e.printStackTrace();
            ErrorLog.logException(e);
        }
    }
}
