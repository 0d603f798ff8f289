/*
 * Stand-in for the vendor's board registration service, which ftdisecurity asks over HTTP. It
 * knows no board, so it answers every request "2" (not registered).
 * Start: java stubs/RegistrationService.java PORT (0 picks a free port). It listens on 127.0.0.1
 * and prints the port it took.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class RegistrationService
{

    public static void main(String args[]) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange ->
        {
            byte answer[] = "2".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
