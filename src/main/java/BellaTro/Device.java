/*
 * Models one relay board driven through the FTDI D2XX driver and holds the FTDevice handle that
 * its Relay objects also write to. The constructor opens the handle, runs the CanWeUseIt check and
 * checks the chip description against the board type. It then sets the baud rate and mode, reads
 * the current output state once, and builds one Relay per output from that snapshot. 4- and
 * 8-relay boards are driven by writing a pin byte in bit-bang mode, while 16-relay boards take
 * short byte commands over the UART. GetTemp runs a separate clocked bit-bang exchange with a
 * sensor and returns either a Celsius value or an error text, which the two temperature methods
 * print.
 */
package BellaTro;

import com.ftdi.BitModes;
import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;
import com.ftdi.Parity;
import com.ftdi.StopBits;
import com.ftdi.WordLength;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Device
    implements Serializable
{

    /**
     * The type selects both the chip check and the wire format. USB4 and USB8 use bit-bang pin
     * bytes, and USB16 uses byte commands.
     */
    public enum defaultTypes
    {

        USB4, USB8, USB16;

    }

    public String SerialNumber;
    public Boolean Connected;
    public defaultTypes Type;
    /**
     * This is a raw list of Relay. Index 0 is a placeholder, so relay n sits at index n.
     */
    public List relays;
    public FTDevice curDevice;

    /**
     * Sleeps for the given number of milliseconds. An interruption is ignored, so the pause can
     * end early.
     */
    public static void sleep_1ms(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException ie) { }
    }

    // Bit-bangs the temperature sensor protocol; returns degrees Celsius or an error message
    public static String GetTemp(FTDevice myDevice)
    {
        float temp_in_C = 0.0F;
        byte rs232_data[] = new byte[1];
        // Pin direction masks for setBitMode. Both drive CLK and the relay pins; AIN_OUT_MASK also
        // drives AIN, and AIN_IN_MASK leaves AIN as an input to read the sensor.
        int AIN_IN_MASK = 234;
        int AIN_OUT_MASK = 250;
        int AIN = 16;
        int ANIN = 239;
        int CLK = 64;
        int NCLK = 191;
        int ID3[] = {
            1, 0, 0, 1, 1, 1, 1, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 
            0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
            0, 0, 0, 0, 1
        };
        int ID2[] = {
            1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 
            1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 
            1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 
            0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 
            0, 0, 0, 0, 1
        };
        int ID1[] = {
            0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 
            0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 
            0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 
            0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 
            0, 0, 0, 0, 1
        };
        // Each entry holds one sampled AIN bit per clock step. Only indices 0 to 44 are used.
        int DATA[] = new int[255];
        int done = 0;
        int sign = 0;
        try
        {
            // 0xE1000 is 921600. The first pass reads the pins in asynchronous mode with mask -86
            // (binary 10101010), then writes that byte back in synchronous mode before the handle
            // is reopened and set up again.
            myDevice.setBaudRate(0xE1000L);
            myDevice.setBitMode((byte)-86, BitModes.BITMODE_ASYNC_BITBANG);
            int readout = myDevice.read();
            myDevice.setBitMode((byte)-86, BitModes.BITMODE_SYNC_BITBANG);
            myDevice.write(readout);
            myDevice.close();
            myDevice.open();
            myDevice.setBaudRate(0xE1000L);
            myDevice.setBitMode((byte)-86, BitModes.BITMODE_SYNC_BITBANG);
            myDevice.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_ODD);
            myDevice.setTimeouts(100L, 100L);
            // Every later pin byte starts from readout, and only the CLK and AIN bits change. NCLK
            // is 255 - 64 and ANIN is 255 - 16, so each AND clears just one of those bits and the
            // other pins keep the value read at the start.
            rs232_data[0] = (byte)readout;
            rs232_data[0] |= CLK;
            // A fixed preamble follows: clock high, then AIN low, high and low again. Each pin
            // byte is written, its read is consumed, and a 1 ms pause follows.
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] &= ANIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= AIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] &= ANIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            // This is the first clocked phase, steps 0 to 18. On each step the clock goes low, and
            // the returned pin byte is reduced to its AIN bit and stored. Where ID1 is 1 the pin
            // directions switch, to AIN_OUT_MASK when ID2 is 1 and AIN_IN_MASK otherwise. Where
            // ID2 is 1, AIN is driven to the ID3 value. Then the clock goes high for 5 ms.
            for(int i2 = 0; i2 < 19; i2++)
            {
                rs232_data[0] &= NCLK;
                myDevice.write(rs232_data[0]);
                DATA[i2] = myDevice.read();
                if((DATA[i2] & AIN) == 0)
                    DATA[i2] = 0;
                else
                    DATA[i2] = 1;
                sleep_1ms(1);
                if(ID1[i2] == 1)
                {
                    byte tempBYTE = 0;
                    if(ID2[i2] == 1)
                        tempBYTE = (byte)AIN_OUT_MASK;
                    else
                        tempBYTE = (byte)AIN_IN_MASK;
                    myDevice.setBitMode(tempBYTE, BitModes.BITMODE_SYNC_BITBANG);
                }
                if(ID2[i2] == 1)
                {
                    if(ID3[i2] == 0)
                        rs232_data[0] &= ANIN;
                    else
                        rs232_data[0] |= AIN;
                    myDevice.write(rs232_data[0]);
                    myDevice.read();
                    sleep_1ms(1);
                }
                rs232_data[0] |= CLK;
                myDevice.write(rs232_data[0]);
                myDevice.read();
                sleep_1ms(5);
            }

            // After a 250 ms pause, a fixed sequence of clock and AIN changes runs before the
            // second phase.
            sleep_1ms(250);
            rs232_data[0] &= NCLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= CLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] &= NCLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= AIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= CLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] &= ANIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] &= NCLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            // The second phase starts again at step 18, so DATA[18] from the first phase is
            // overwritten. It also waits 60 ms after each direction change.
            for(int i2 = 18; i2 < 45; i2++)
            {
                rs232_data[0] &= NCLK;
                myDevice.write(rs232_data[0]);
                DATA[i2] = myDevice.read();
                if((DATA[i2] & AIN) == 0)
                    DATA[i2] = 0;
                else
                    DATA[i2] = 1;
                sleep_1ms(1);
                if(ID1[i2] == 1)
                {
                    byte tempBYTE = 0;
                    if(ID2[i2] == 1)
                        tempBYTE = (byte)AIN_OUT_MASK;
                    else
                        tempBYTE = (byte)AIN_IN_MASK;
                    myDevice.setBitMode(tempBYTE, BitModes.BITMODE_SYNC_BITBANG);
                    sleep_1ms(60);
                }
                if(ID2[i2] == 1)
                {
                    if(ID3[i2] == 0)
                        rs232_data[0] &= ANIN;
                    else
                        rs232_data[0] |= AIN;
                    myDevice.write(rs232_data[0]);
                    myDevice.read();
                    sleep_1ms(1);
                }
                rs232_data[0] |= CLK;
                myDevice.write(rs232_data[0]);
                myDevice.read();
                sleep_1ms(5);
            }

            rs232_data[0] &= ANIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= CLK;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            rs232_data[0] |= AIN;
            myDevice.write(rs232_data[0]);
            myDevice.read();
            sleep_1ms(1);
            // DATA[29] to DATA[35] weigh 128 down to 2 (2 to the power of 36 minus the index),
            // DATA[37] adds 1, and DATA[36] is not used. DATA[28] picks the sign, and each unit is
            // half a degree. Example: BINnum 50 with DATA[28] = 0 gives 25.0, and BINnum 250 with
            // DATA[28] = 1 gives (250 - 256) / 2 = -3.0.
            int BINnum = 0;
            for(int i2 = 29; i2 <= 35; i2++)
            {
                BINnum += DATA[i2] * (int)Math.pow(2D, 36 - i2);
            }

            BINnum += DATA[37];
            if(DATA[28] == 0)
                sign = 1;
            else
                sign = -1;
            if(sign == -1)
            {
                temp_in_C = (BINnum - 256F) / 2.0F;
            } else
            {
                temp_in_C = BINnum / 2.0F;
            }
            // A 1 in the last sampled step means the sensor did not answer. In that case the error
            // text is returned before close is called.
            if(DATA[44] == 1)
                done = 0;
            else
                done = 1;
            if(done == 0)
                return "Error: Sensor not found!";
            myDevice.close();
        }
        catch(FTD2XXException FTD2XXExc)
        {
            // Any driver error during the exchange becomes this fixed text. getTemperatureF
            // compares against it, ignoring case.
            return "Error: Sensor reading not possible, please try later!";
        }
        return String.valueOf(temp_in_C);
    }

    public void getTemperatureC()
    {
        // Prints either the Celsius reading or the error text on standard output.
        System.out.println(GetTemp(curDevice));
    }

    public void getTemperatureF()
    {
        String CstrTemp = GetTemp(curDevice);
        // Both error texts are matched as GetTemp returns them, so changing one there means
        // changing it here as well. Any other non-numeric text is caught below.
        if(CstrTemp.equalsIgnoreCase("Error: Sensor not found!") || CstrTemp.equalsIgnoreCase("Error: Sensor reading not possible, please try later!"))
        {
            System.err.println(CstrTemp);
            return;
        }
        try
        {
            float CTemp = Float.parseFloat(CstrTemp);
            // Example: 25.0 C gives 9 * 25 / 5 + 32 = 77.0 F.
            float FTemp = (float)(9D * CTemp) / 5F + 32F;
            System.out.println(FTemp);
        }
        catch(NumberFormatException e)
        {
            System.err.println("Error: Sensor reading not possible, please try later!");
        }
    }

    public void TurnOnAllRelays() throws FTD2XXException
    {
        // 170 is binary 10101010, which covers bits 1, 3, 5 and 7, the bits Relay uses for relays
        // 1 to 4 on this board. 8-relay boards use all eight bits, hence 255, and 16-relay boards
        // get a fixed byte command. The cached isWorking values of the Relay objects are left as
        // they were.
        if(Type == defaultTypes.USB4)
        {
            curDevice.write(170);
            System.out.println("1111");
        } else
        if(Type == defaultTypes.USB8)
        {
            curDevice.write(255);
            System.out.println("11111111");
        } else
        if(Type == defaultTypes.USB16)
        {
            curDevice.write(new byte[] {
                111, 110, 47, 47
            });
            System.out.println("1111111111111111");
        }
    }

    public void TurnOffAllRelays() throws FTD2XXException
    {
        if(Type == defaultTypes.USB4)
        {
            // Writing 0 sets every pin of the byte low.
            curDevice.write(0);
            System.out.println("0000");
        } else
        if(Type == defaultTypes.USB8)
        {
            curDevice.write(0);
            System.out.println("00000000");
        } else
        if(Type == defaultTypes.USB16)
        {
            curDevice.write(new byte[] {
                111, 102, 102, 47, 47
            });
            System.out.println("0000000000000000");
        }
    }

    public void DisplayAll() throws FTD2XXException
    {
        // The handle is closed and reopened, but the printed digits come from each Relay's cached
        // isWorking, not from a new read of the board. Relays 1 to size minus 1 are shown because
        // index 0 is the placeholder.
        curDevice.close();
        curDevice.open();
        for(int i = 1; i <= relays.size() - 1; i++)
            ((Relay)relays.get(i)).DisplayStatus();

    }

    /**
     * code holds one character per relay, relay 1 first, and each board type maps it onto its own
     * bit order. A wrong length or a character other than 0 or 1 prints an error, and nothing is
     * written to the board.
     */
    public void Turn(String code) throws FTD2XXException
    {
        if(Type == defaultTypes.USB4)
        {
            if(code.length() == 4)
            {
                // Relay n lands on bit 2n-1, with a 0 in each even bit, which matches the USB4
                // layout. Example: "1000" becomes "00000010", which is 2 and switches only relay
                // 1, and "1111" becomes "10101010", which is 170.
                String binString = Character.toString(code.charAt(3)) + "0" + Character.toString(code.charAt(2)) + "0" + Character.toString(code.charAt(1)) + "0" + Character.toString(code.charAt(0)) + "0";
                try
                {
                    int automatedBIN = Integer.parseInt(binString, 2);
                    curDevice.write(automatedBIN);
                }
                catch(NumberFormatException e)
                {
                    System.err.println("Turn code must contain only 0 or 1!");
                }
            } else
            {
                System.err.println("Turn code must be equal to count of relays!");
            }
        } else
        if(Type == defaultTypes.USB8)
        {
            if(code.length() == 8)
            {
                String binString = "";
                // Reversing the string puts relay 1 in the lowest bit. Example: "10000000" becomes
                // "00000001", which is 1.
                for(int i = code.length() - 1; i >= 0; i--)
                    binString = binString + Character.toString(code.charAt(i));

                try
                {
                    int automatedBIN = Integer.parseInt(binString, 2);
                    curDevice.write(automatedBIN);
                }
                catch(NumberFormatException e)
                {
                    System.err.println("Turn code must contain only 0 or 1!");
                }
            } else
            {
                System.err.println("Turn code must be equal to count of relays!");
            }
        } else
        if(Type == defaultTypes.USB16)
            try
            {
                // Characters 1 to 8 form the first data byte and characters 9 to 16 the second,
                // most significant bit first. They are placed between the fixed lead byte 120 and
                // the two trailing 47 bytes. Example: a code starting "10000000" gives a first
                // byte of 128.
                if(code.length() == 16)
                    curDevice.write(new byte[] {
                        120, (byte)Integer.parseInt(code.substring(0, 8), 2), (byte)Integer.parseInt(code.substring(8, 16), 2), 47, 47
                    });
                else
                    System.err.println("Turn code must be equal to count of relays!");
            }
            catch(NumberFormatException e)
            {
                System.err.println("Turn code must contain only 0 or 1!");
            }
        System.out.println(code);
    }

    Device(String SN, defaultTypes Type, FTDevice curDevice) throws FTD2XXException
    {
        relays = new ArrayList();
        SerialNumber = SN;
        this.Type = Type;
        this.curDevice = curDevice;
        curDevice.open();
        // If CanWeUseIt returns "2", "3" or "4", the handle is closed and the program exits with
        // status 1. Any other text lets construction continue.
        ftdisecurity verifyDevice = new ftdisecurity(curDevice);
        verifyDevice.CanWeUseIt();
        String status = (new ftdisecurity(curDevice)).CanWeUseIt();
        if(status.equalsIgnoreCase("2") || status.equalsIgnoreCase("3"))
        {
            System.err.println("Error: This device is not registered in our database! Please contact us at support@acme-relays.example!");
            curDevice.close();
            System.exit(1);
        }
        if(status.equalsIgnoreCase("4"))
        {
            System.err.println("Error: There is not internet connection and the device can not be registered online!");
            curDevice.close();
            System.exit(1);
        }
        // 0xE1000 is 921600, used for the bit-bang boards. USB16 uses 9600.
        curDevice.setBaudRate(Type == defaultTypes.USB16 ? 9600 : 0xe1000);
        // The description string decides whether the chip fits the relay count, and a mismatch
        // exits with status 1. Mask -1 (0xFF) makes all eight pins outputs in asynchronous
        // bit-bang mode.
        if(Type == defaultTypes.USB4 || Type == defaultTypes.USB8)
            if(curDevice.getDevDescription().toString().equals("FT245R USB FIFO"))
                curDevice.setBitMode((byte)-1, BitModes.BITMODE_ASYNC_BITBANG);
            else
            {
                System.err.println("Error: 4 and 8-Relay based devices may have only a chip-type FT245R! Do you have entered incorrect number of relays?");
                System.exit(1);
            }
        if(Type == defaultTypes.USB16)
        {
            if(curDevice.getDevDescription().toString().equals("FT232R USB UART"))
                curDevice.setDataCharacteristics(WordLength.BITS_8, StopBits.STOP_BITS_1, Parity.PARITY_NONE);
            else
            {
                System.err.println("Error: 16-Relay based devices may have only a chip-type FT232R! Do you have entered incorrect number of relays?");
                System.exit(1);
            }
        }
        // offset is the ratio between neighbouring relay bits that Relay uses. It is 4 on 4-relay
        // boards, giving bits 1, 3, 5 and 7 after Relay doubles the weights, and 2 on 8-relay
        // boards, giving bits 0 to 7. USB16 leaves it at 0 because its relays are addressed by
        // number.
        int count = 0;
        int offset = 0;
        if(Type == defaultTypes.USB4)
        {
            count = 4;
            offset = 4;
        } else
        if(Type == defaultTypes.USB8)
        {
            count = 8;
            offset = 2;
        } else
        if(Type == defaultTypes.USB16)
            count = 16;
        // The placeholder at index 0 gets reader 0 and no isWorking value, so list indices match
        // relay numbers.
        relays.add(new Relay(Integer.valueOf(0), offset, curDevice, Type, 0, 0));
        int read = 0;
        int read16B = 0;
        // USB16 boards are sent a fixed query and two bytes are read back, with relays 1 to 8 in
        // the first byte. Bit-bang boards return the current pin byte from a single read.
        if(Type == defaultTypes.USB16)
        {
            curDevice.write(new byte[] {
                97, 115, 107, 47, 47
            });
            read = curDevice.read();
            read16B = curDevice.read();
        } else
        {
            read = curDevice.read();
        }
        // Every Relay gets the same snapshot, so a later write from any relay sends the pin byte
        // as it was read here.
        for(int i = 1; i <= count; i++)
            relays.add(new Relay(Integer.valueOf(i), offset, curDevice, Type, read, read16B));

    }
}
