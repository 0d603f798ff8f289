/*
 * Tests Device and Relay directly on board files without going through Device's constructor. open
 * builds a Device with Objenesis, fills its fields, reads the board's pin bytes and builds the
 * relays, so no registration request is made. Every change is then checked by readBack, which
 * opens the board afresh and reads the states it now holds, so a test sees what the next run of
 * the tool would see. Boards are written through BellaTro_2Test.board, so FTD2XX_BOARDS must be
 * set.
 */
package BellaTro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ftdi.BitModes;
import com.ftdi.FTDevice;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;

/**
 * The relay and temperature jobs, which in the tool begin behind the registration check: Device is
 * made without its constructor, and its fields set as the constructor sets them, on a stand-in board.
 */
public class DeviceTest
{

    /**
     * Indexed by the ordinal of Device.defaultTypes, which here gives 4 for USB4, 8 for USB8 and
     * 16 for USB16.
     */
    static final int COUNTS[] = {4, 8, 16};

    /** A board file of the stand-in, named after the test and the board type. */
    static String board(String name, Device.defaultTypes type, int state, String temperature) throws Exception
    {
        // For example, "ONE" with USB8 gives the serial "ONE8". Each test uses its own name, so
        // tests never share a board file.
        String serial = name + COUNTS[type.ordinal()];
        String chip = type == Device.defaultTypes.USB16 ? "FT232R USB UART" : "FT245R USB FIFO";
        // The state becomes the second line, and the temperature, if given, the third; state 5
        // with "25.5" writes "FT245R USB FIFO\n5\n25.5\n".
        BellaTro_2Test.board(serial, chip, state + (temperature == null ? "" : "\n" + temperature));
        return serial;
    }

    /** Opens the board and loads its relays as Device's constructor does after the check. */
    static Device open(String serial, Device.defaultTypes type) throws Exception
    {
        // Objenesis creates the object without running any constructor, so the fields below are
        // the only state the Device has.
        Device device = new ObjenesisStd().newInstance(Device.class);
        device.SerialNumber = serial;
        device.Type = type;
        // This takes the first board with the serial and throws if there is none.
        device.curDevice = (FTDevice)FTDevice.getDevicesBySerialNumber(serial).get(0);
        device.relays = new ArrayList();
        device.curDevice.open();
        // Each Relay gets an offset of 4 for USB4, 2 for USB8 and 0 for USB16.
        int offset = type == Device.defaultTypes.USB4 ? 4 : type == Device.defaultTypes.USB8 ? 2 : 0;
        int read = 0;
        int read16B = 0;
        if(type == Device.defaultTypes.USB16)
        {
            // A USB16 board is sent a fixed byte command and then read twice, into read and
            // read16B. Other boards are switched to asynchronous bit-bang mode with mask 0xFF and
            // read once.
            device.curDevice.write(new byte[] {97, 115, 107, 47, 47});
            read = device.curDevice.read();
            read16B = device.curDevice.read();
        } else
        {
            device.curDevice.setBitMode((byte)-1, BitModes.BITMODE_ASYNC_BITBANG);
            read = device.curDevice.read();
        }
        // Relay 0 is built with zero pin bytes. It fills index 0 so that relays.get(i) is relay i,
        // and readBack skips it by starting at 1.
        device.relays.add(new Relay(Integer.valueOf(0), offset, device.curDevice, type, 0, 0));
        for(int i = 1; i <= COUNTS[type.ordinal()]; i++)
            device.relays.add(new Relay(Integer.valueOf(i), offset, device.curDevice, type, read, read16B));
        return device;
    }

    /** The relay states that a fresh open of the board reads, relay 1 first, as the next run of the tool reads them. */
    static String readBack(String serial, Device.defaultTypes type) throws Exception
    {
        Device device = open(serial, type);
        String states = "";
        for(int i = 1; i < device.relays.size(); i++)
            states += ((Relay)device.relays.get(i)).isWorking.booleanValue() ? "1" : "0";
        device.curDevice.close();
        return states;
    }

    @Test
    void switchOneRelayOnAndOffOnEachBoard() throws Exception
    {
        for(Device.defaultTypes type : Device.defaultTypes.values())
        {
            int count = COUNTS[type.ordinal()];
            String serial = board("ONE", type, 0, null);
            ((Relay)open(serial, type).relays.get(3)).TurnOn();
            // Relay 3 on gives "001" followed by zeros, for example "0010" on USB4.
            assertEquals("001" + "0".repeat(count - 3), readBack(serial, type), type.toString());
            ((Relay)open(serial, type).relays.get(3)).TurnOff();
            assertEquals("0".repeat(count), readBack(serial, type), type.toString());
            // Switched back within one open, so against the pin byte read when it was built.
            Relay relay = (Relay)open(serial, type).relays.get(3);
            relay.TurnOn();
            relay.TurnOff();
            assertEquals("0".repeat(count), readBack(serial, type), type.toString());
            ((Relay)open(serial, type).relays.get(3)).TurnOn();
            // Relay 3 is now on, so this fresh open reads it as on; switching it off and then on
            // within the same open leaves it on.
            relay = (Relay)open(serial, type).relays.get(3);
            relay.TurnOff();
            relay.TurnOn();
            assertEquals("001" + "0".repeat(count - 3), readBack(serial, type), type.toString());
        }
    }

    @Test
    void statusOfOneRelayAndOfAll() throws Exception
    {
        // A state of 5 on USB8 is expected to read as relays 1 and 3 on and relay 2 off, giving
        // "10100000".
        String serial = board("STATUS", Device.defaultTypes.USB8, 5, null);
        Device device = open(serial, Device.defaultTypes.USB8);
        // DisplayStatus prints one digit without a newline.
        assertEquals("1", BellaTro_2Test.printed(() -> ((Relay)device.relays.get(3)).DisplayStatus())[0]);
        assertEquals("0", BellaTro_2Test.printed(() -> ((Relay)device.relays.get(2)).DisplayStatus())[0]);
        assertEquals("10100000", BellaTro_2Test.printed(() -> device.DisplayAll())[0]);
    }

    @Test
    void allRelaysOnAndOffOnEachBoard() throws Exception
    {
        for(Device.defaultTypes type : Device.defaultTypes.values())
        {
            String all = "1".repeat(COUNTS[type.ordinal()]);
            String none = "0".repeat(COUNTS[type.ordinal()]);
            String serial = board("ALL", type, 0, null);
            Device device = open(serial, type);
            // TurnOnAllRelays prints the new states followed by a newline.
            assertEquals(all + "\n", BellaTro_2Test.printed(() -> device.TurnOnAllRelays())[0]);
            assertEquals(all, readBack(serial, type), type.toString());
            assertEquals(none + "\n", BellaTro_2Test.printed(() -> device.TurnOffAllRelays())[0]);
            assertEquals(none, readBack(serial, type), type.toString());
        }
    }

    @Test
    void turnSetsAllRelaysFromTheCodeOnEachBoard() throws Exception
    {
        for(Device.defaultTypes type : Device.defaultTypes.values())
        {
            int count = COUNTS[type.ordinal()];
            // This turns on relay 1 and the last two relays; for a count of 4 the code is "1011".
            String code = "1" + "0".repeat(count - 3) + "11";
            String serial = board("TURN", type, 0, null);
            Device device = open(serial, type);
            assertEquals(code + "\n", BellaTro_2Test.printed(() -> device.Turn(code))[0]);
            assertEquals(code, readBack(serial, type), type.toString());
            // A code one character too long and a code containing '2' are both refused on stderr.
            // The next readBack still shows the earlier code, so a refused code writes nothing to
            // the board.
            assertEquals("Turn code must be equal to count of relays!\n", BellaTro_2Test.printed(() -> device.Turn("1" + code))[1]);
            assertEquals("Turn code must contain only 0 or 1!\n", BellaTro_2Test.printed(() -> device.Turn("2" + code.substring(1)))[1]);
            assertEquals(code, readBack(serial, type), type.toString());
        }
    }

    @Test
    void temperatureFromTheSensor() throws Exception
    {
        String warm = board("WARM", Device.defaultTypes.USB4, 0, "25.5");
        // GetTemp returns the Celsius reading as text. At 25.5 C, getTemperatureF prints 25.5 × 9
        // / 5 + 32 = 77.9.
        assertEquals("25.5", Device.GetTemp(open(warm, Device.defaultTypes.USB4).curDevice));
        assertEquals("77.9\n", BellaTro_2Test.printed(() -> open(warm, Device.defaultTypes.USB4).getTemperatureF())[0]);
        String cold = board("COLD", Device.defaultTypes.USB4, 0, "-25");
        // A whole-number reading of -25 comes back as "-25.0".
        assertEquals("-25.0", Device.GetTemp(open(cold, Device.defaultTypes.USB4).curDevice));
        String none = board("NOSENSOR", Device.defaultTypes.USB4, 0, null);
        // With no temperature line in the file, the sensor error is printed on stdout, not stderr.
        assertEquals("Error: Sensor not found!\n", BellaTro_2Test.printed(() -> open(none, Device.defaultTypes.USB4).getTemperatureC())[0]);
    }
}
