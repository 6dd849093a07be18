package device;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the alarm device that the app configures by SMS. It answers each command with the
 * reply that the app waits for, computed from the command itself. Its status reply is built from
 * the input bits that the run sets and the input logic that its last "**NC" command set.
 */
public class AlarmDevice {
    private final String number;
    private String inputs = "11111111";
    private String logic = "";
    private boolean online = true;
    private final List<String> received = new ArrayList<>();

    public AlarmDevice(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    /** The eight input bits of the status reply, e.g. "11111110" */
    public void setInputs(String inputs) {
        this.inputs = inputs;
    }

    /** A device that is off line gets the commands but answers none */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Every command the device got, oldest first */
    public List<String> getReceived() {
        return received;
    }

    /**
     * Takes a command and gives its reply, or null when the device has none for it.
     */
    public String receive(String command) {
        received.add(command);
        if (!online) {
            return null;
        }
        if (command.equals("@#STATUS?")) {
            return "IN:" + inputs + " ARM:1" + (logic.isEmpty() ? "" : " NC" + logic);
        } else if (command.startsWith("**NC")) {
            logic = command.substring(4).equals("0") ? "" : command.substring(4);
            return command + " OK";
        } else if (command.startsWith("@#")) {
            return "TEL OK";
        } else if (command.startsWith("&#")) {
            return "DIAL OK";
        } else if (command.matches("#[0-9]#.*")) {
            return command + " OK";
        } else if (command.startsWith("%#T")) {
            return "T IS " + command.substring(3);
        } else if (command.startsWith("%#DT")) {
            return "DT IS " + command.substring(4);
        } else if (command.equals("%#M1")) {
            return "Only SMS Report";
        } else if (command.equals("%#M2")) {
            return "Only Phone calling Report";
        } else if (command.equals("%#M3")) {
            return "SMS and Phone calling Report";
        }
        return null;
    }
}
