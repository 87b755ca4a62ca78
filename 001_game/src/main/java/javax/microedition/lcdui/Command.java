/*
 * Holds a command's label, type and priority for Displayable and Form to read.
 */
package javax.microedition.lcdui;

public class Command {
    final String hostLabel;
    final int hostType, hostPriority;

    public Command(String label, int commandType, int priority) {
        hostLabel = label;
        hostType = commandType;
        hostPriority = priority;
    }
}
