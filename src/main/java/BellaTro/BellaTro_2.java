/*
 * Parses the command line, finds a USB relay board by serial number and runs one action on it:
 * list boards, print help, switch one or all relays, set every relay from a bit string, print
 * relay states, or read the temperature sensor. All argument checks run before the board is
 * touched. After that a Device is built, which opens the board and stores a snapshot of the relay
 * states as Relay objects indexed from 1. main then dispatches on the third argument to Device or
 * Relay methods and ends the run with System.exit.
 */
package BellaTro;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import java.util.ArrayList;
import java.util.List;

public class BellaTro_2
{

    /**
     * This is built by plain string concatenation, so an unset APPDATA gives a path that starts
     * with "null".
     */
    public static String fifoPath = System.getenv("APPDATA") + "\\FIFO";
    public static List statusList;
    public static List devices;
    
    static 
    {
        statusList = new ArrayList();
    }
    
    public static final void main(String args[]) throws FTD2XXException
    {
        Device curDevice = null;
        // The order of these tests matters. "list" and the help words are checked on args[0]
        // before the argument count, so "list" with extra arguments still lists the boards. Only
        // exactly four arguments reach the relay logic.
        if(args.length == 0)
            DisplayUsage();
        else
        if(args[0].equals("list") || args[0].equals("-l"))
            DisplayAll();
        else
        if(args[0].equals("help") || args[0].equals("--help") || args[0].equals("-h") || args[0].equals("/?"))
        {
            DisplayUsage();
        } else
        if(args.length == 4)
        {
            String SN = args[0];
            Integer relCount = null;
            try
            {
                // Integer.decode also accepts hex and octal forms, so "0x10" passes as 16. Any
                // value other than 4, 8 or 16 exits with status 1.
                relCount = Integer.decode(args[1]);
                if(relCount.intValue() != 4 && relCount.intValue() != 8 && relCount.intValue() != 16)
                {
                    System.err.println("Error: We're supporting only 4, 8 and 16-Relay based devices!");
                    System.exit(1);
                }
            }
            catch(NumberFormatException e)
            {
                System.err.println("Error: Invalid number of relays!");
                System.exit(1);
            }
            Integer relNumber = null;
            Integer relStatus = null;
            try
            {
                // The words all, turn and temp map to -1, so they pass the later range check of -1
                // to relCount. Any other text must parse as a number.
                if(!args[2].equals("all") && !args[2].equals("turn") && !args[2].equals("temp"))
                    relNumber = Integer.decode(args[2]);
                else
                    relNumber = Integer.valueOf(-1);
            }
            catch(NumberFormatException e)
            {
                System.err.println("Error: Invalid number of relays!");
                System.exit(1);
            }
            try
            {
                // For turn and temp the fourth argument is a bit string or a unit letter, so
                // relStatus is forced to 0 to pass the range check. Otherwise "status" and "F"
                // become -1, which means print, and anything else must decode to a number.
                if(!args[2].equals("turn") && !args[2].equals("temp"))
                {
                    if(!args[3].equals("status") && !args[3].equals("F"))
                        relStatus = Integer.decode(args[3]);
                    else
                        relStatus = Integer.valueOf(-1);
                } else
                {
                    relStatus = Integer.valueOf(0);
                }
            }
            catch(NumberFormatException e)
            {
                System.err.println("Error: Invalid status of relay(s)!");
                System.exit(1);
            }
            // Only the first board with a matching serial number is used.
            List devList = FTDevice.getDevicesBySerialNumber(SN);
            if(devList.size() > 0)
            {
                FTDevice resDevice = (FTDevice)devList.get(0);
                Device.defaultTypes DType = null;
                if(relCount.intValue() == 4)
                    DType = Device.defaultTypes.USB4;
                else
                if(relCount.intValue() == 8)
                    DType = Device.defaultTypes.USB8;
                else
                if(relCount.intValue() == 16)
                    DType = Device.defaultTypes.USB16;
                // The constructor opens the board and can end the program itself, either when the
                // chip description does not fit the relay count or when CanWeUseIt reports 2, 3 or
                // 4.
                curDevice = new Device(SN, DType, resDevice);
                // Example: with relCount 8, relay numbers -1 to 8 and statuses -1 to 1 pass. Relay
                // 9 or status 2 goes to the out-of-range branch. Relay 0 also passes here and is
                // caught further down.
                if(relNumber.intValue() <= relCount.intValue() && relNumber.intValue() >= -1 && relStatus.intValue() <= 1 && relStatus.intValue() >= -1)
                {
                    if(relNumber.intValue() == -1 && args[2].equals("all"))
                    {
                        if(relStatus.intValue() == 1)
                            curDevice.TurnOnAllRelays();
                        else
                        if(relStatus.intValue() == 0)
                            curDevice.TurnOffAllRelays();
                        else
                        if(relStatus.intValue() == -1)
                        {
                            // Relays sit at list indices 1 to relCount, and index 0 holds a
                            // placeholder, so the loop starts at 1.
                            for(int z = 1; z <= relCount.intValue(); z++)
                                ((Relay)curDevice.relays.get(z)).DisplayStatus();
    
                        }
                        if(args[3].equals("status"))
                            System.out.println();
                    } else
                    if(relNumber.intValue() == -1 && args[2].equals("turn"))
                        curDevice.Turn(args[3]);
                    else
                    if(relNumber.intValue() == -1 && args[2].equals("temp"))
                    {
                        // This compares the raw text, so a count given as "0x4" passes the earlier
                        // check but is rejected here. GetTemp closes the board after a successful
                        // reading, and the program exits right after printing.
                        if(args[1].equals("4"))
                            if(args[3].equals("F"))
                            {
                                curDevice.getTemperatureF();
                                System.exit(0);
                            } else
                            if(args[3].equals("C"))
                            {
                                curDevice.getTemperatureC();
                                System.exit(0);
                            } else
                            {
                                System.err.println("Error: Syntax error!");
                                System.exit(1);
                            }
                        else
                        {
                            System.err.println("Error: Only USB 4 Relay board is supported with sensor!");
                            resDevice.close();
                            System.exit(1);
                        }
                    } else
                    if(relNumber.intValue() <= relCount.intValue())
                        try
                        {
                            try
                            {
                                // Index 0 is the placeholder relay, whose isWorking is never set.
                                // Relay number 0 therefore throws NullPointerException in TurnOn,
                                // TurnOff or DisplayStatus, and is reported as out of range.
                                if(relStatus.intValue() == 1)
                                    ((Relay)curDevice.relays.get(relNumber)).TurnOn();
                                else
                                if(relStatus.intValue() == 0)
                                    ((Relay)curDevice.relays.get(relNumber)).TurnOff();
                                else
                                if(relStatus.intValue() == -1)
                                    ((Relay)curDevice.relays.get(relNumber)).DisplayStatus();
                                // After a switch, the whole row of cached states is printed. It
                                // already shows the new state because TurnOn and TurnOff update
                                // the cache. For "status" only the single digit is printed.
                                if(!args[3].equals("status"))
                                    curDevice.DisplayAll();
                                System.out.println();
                            }
                            catch(NullPointerException e)
                            {
                                System.err.println("Error: Relays out of range!");
                                resDevice.close();
                                System.exit(1);
                            }
                        }
                        catch(ArrayIndexOutOfBoundsException e)
                        {
                            System.err.println("Invalid number of relays!");
                        }
                } else
                {
                    System.err.println("Error: Relays out of range!");
                    resDevice.close();
                    System.exit(1);
                }
                resDevice.close();
                System.exit(0);
            } else
            {
                System.err.println("Error: Specified device is not connected!");
            }
        } else
        if(args.length > 4)
            System.err.println("Error: Too many parameters...");
        else
        if(args.length < 4)
            System.err.println("Error: One or more parameters misssing...");
    }

    public static final void DisplayAll() throws FTD2XXException
    {
        // The found boards are stored in the static devices field. One line is printed per board:
        // the serial number, then the description in brackets.
        devices = FTDevice.getDevices(true);
        if(devices.size() > 0)
        {
            for(int i = 0; i < devices.size(); i++)
            {
                FTDevice curDevice = (FTDevice)devices.get(i);
                System.out.println(curDevice.getDevSerialNumber().toString() + " [" + curDevice.getDevDescription().toString() + "]");
            }

        } else
        {
            System.err.println("Error: No devices found!");
        }
    }

    private static void DisplayUsage()
    {
        System.out.println("Usage:");
        System.out.println("\tlist: List current devices");
        System.out.println("\thelp | --help | -h | /? : Print this help");
        System.out.println("\t[Device Serial Number] [Relay Count {4|8|16}] [Relay X|all] [On/Off {0|1}]: Turn on or off relay X on device with specified Serial Number");
        System.out.println("\t[Device Serial Number] [Relay Count {4|8|16}] [Relay X|all] [status]: Return 1 for working relay and 0 for stopped relay.");
        System.out.println("\t[Device Serial Number] [Relay Count {4|8|16}] Turn [(0,1)^N]: Set status for all N relays where N is count of relays.");
        System.out.println("\t[Device Serial Number] [Relay Count {4|8|16}] temp [C|F]: Get temperature in C or F.");
        System.out.println("Info:");
        System.out.println("\t>>> Acme Relay Command Line Tool <<<");
        System.out.println("\tVersion: 1.0 / 09 July 2013");
        System.out.println("\tContact: support@acme-relays.example");
        System.out.println("\tWeb site: www.acme-relays.example");
    }

}
