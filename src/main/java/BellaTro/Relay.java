/*
 * Represents one output of a relay board, holding its cached on/off state and the pin byte read
 * when the board was set up. The constructor derives isWorking from that byte, or from two bytes
 * on 16-relay boards, and fills the Relays table of bit weights. TurnOn and TurnOff reopen the
 * shared FTDevice, then write either the snapshot byte with this relay's bit changed or a numbered
 * command, and update the cache. DisplayStatus prints the cached value without reading the board.
 */
package BellaTro;

import com.ftdi.FTD2XXException;
import com.ftdi.FTDevice;

import java.io.Serializable;

public class Relay
    implements Serializable
{
    public Integer id;

    public Boolean isWorking;

    /**
     * These are bit weights by relay number, filled in the constructor. Relays[1] is 1, each next
     * entry is offsetMultiplier times the previous one, and index 0 stays 0.
     */
    public int Relays[] = new int [17] ;

    public FTDevice curDevice;

    public Integer offsetMultiplier;

    /**
     * reader is the pin byte read when the Device was built. Writes send it with this relay's bit
     * set or cleared, so other relays keep their state as read then.
     */
    public int reader;

    private final Device.defaultTypes curType;

    public void TurnOn() throws FTD2XXException
    {
        // The write happens only on a change of the cached state, and sets or clears the bit in
        // reader whatever reader holds.
        if(!isWorking.booleanValue())
        {
            curDevice.close();
            curDevice.open();
            // On USB4 the weight is doubled, so with offset 4 relays 1 to 4 use 2, 8, 32 and 128
            // (bits 1, 3, 5 and 7). On USB8, with offset 2, they use 1 to 128. USB16 sends the
            // relay number as two ASCII digits, for example relay 7 as "0" and "7", followed by 43
            // and two 47 bytes.
            if(curType == Device.defaultTypes.USB4)
                curDevice.write(reader | 2 * Relays[id.intValue()]);
            else
            if(curType == Device.defaultTypes.USB8)
                curDevice.write(reader | Relays[id.intValue()]);
            else
            if(curType == Device.defaultTypes.USB16)
                curDevice.write(new byte[] {
                    (byte)Integer.toString(id.intValue() / 10).charAt(0), (byte)Integer.toString(id.intValue() % 10).charAt(0), 43, 47, 47
                });
            isWorking = Boolean.valueOf(true);
        }
    }

    public void TurnOff() throws FTD2XXException
    {
        if(isWorking.booleanValue())
        {
            curDevice.close();
            curDevice.open();
            // The layout is the same as in TurnOn but the bit is cleared. The USB16 command
            // differs only in its third byte, 45 instead of 43.
            if(curType == Device.defaultTypes.USB4)
                curDevice.write(reader & ~(2 * Relays[id.intValue()]));
            else
            if(curType == Device.defaultTypes.USB8)
                curDevice.write(reader & ~Relays[id.intValue()]);
            else
            if(curType == Device.defaultTypes.USB16)
                curDevice.write(new byte[] {
                    (byte)Integer.toString(id.intValue() / 10).charAt(0), (byte)Integer.toString(id.intValue() % 10).charAt(0), 45, 47, 47
                });
            isWorking = Boolean.valueOf(false);
        }
    }

    public void DisplayStatus()
    {
        System.out.print(isWorking.booleanValue() ? 1 : 0);
    }

    Relay(Integer id, int offsetMultiplier, FTDevice curDevice, Device.defaultTypes curType, int reader, int reader16b)
    {
        this.curType = curType;
        this.curDevice = curDevice;
        this.id = id;
        this.offsetMultiplier = Integer.valueOf(offsetMultiplier);
        this.reader = reader;
        // The placeholder with id 0 skips this block, so its isWorking stays null.
        if(id.intValue() != 0)
        {
            String bin = null;
            if(curType == Device.defaultTypes.USB4)
            {
                bin = Integer.toBinaryString(reader + 2048).substring(1);
                // Relay n reads bit 2n-1, the same bit TurnOn writes. For example, relay 3 tests
                // 2^5 = 32.
                if((reader & (int)Math.pow(2D, 2 * id.intValue() - 1)) != 0)
                    isWorking = Boolean.valueOf(true);
                else
                    isWorking = Boolean.valueOf(false);
            } else
            if(curType == Device.defaultTypes.USB8)
            {
                // Adding 256 and dropping the first character gives exactly eight digits, most
                // significant first. Position length minus n is then bit n-1, so relay 1 is the
                // last character.
                bin = Integer.toBinaryString(reader + 256).substring(1);
                if(bin.charAt(bin.length() - id.intValue()) == '1')
                    isWorking = Boolean.valueOf(true);
                else
                    isWorking = Boolean.valueOf(false);
            } else
            if(curType == Device.defaultTypes.USB16)
            {
                String s1 = Integer.toBinaryString(reader + 256).substring(1);
                String s2 = Integer.toBinaryString(reader16b + 256).substring(1);
                // The first byte read gives relays 1 to 8 and the second gives relays 9 to 16,
                // each most significant bit first. For example, relay 1 is bit 7 of the first
                // byte.
                isWorking = Boolean.valueOf((s1 + s2).charAt(id.intValue() - 1) == '1');
            }
        }
        Relays[1] = 1;
        // Only entries up to this relay's own id are filled. With offset 0 on USB16, every entry
        // above index 1 is 0, but the USB16 paths do not use the table.
        for(int i = 2; i <= id.intValue(); i++)
            Relays[i] = Relays[i - 1] * offsetMultiplier;

    }


}
