package BellaTro;

import com.ftdi.FTDevice;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Registration check of one board. CanWeUseIt sends the board's serial number to the registration
 * service, at the address in the system property registration.url, and returns the service's
 * answer: a status code as text, "2" and "3" for a board that is not registered. "4" means the
 * service could not be reached.
 */
public class ftdisecurity
{

    public FTDevice curDevice;

    public ftdisecurity(FTDevice curDevice)
    {
        this.curDevice = curDevice;
    }

    public String CanWeUseIt()
    {
        String address = System.getProperty("registration.url", "http://www.acme-relays.example/register");
        try
        {
            InputStream answer = new URL(address + "?sn=" + URLEncoder.encode(curDevice.getDevSerialNumber(), "UTF-8")).openStream();
            String status = new String(answer.readAllBytes(), "UTF-8").trim();
            answer.close();
            return status;
        }
        catch(IOException e)
        {
            return "4";
        }
    }
}
