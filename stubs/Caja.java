// Stand-in for the caja's (the till's) webhook server: prints each payment it receives,
// answers 401 to a wrong token and 400 to a body it can't read. Run: java stubs/Caja.java PORT TOKEN
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.regex.*;

public class Caja {
    public static void main(String[] args) throws Exception {
        Pattern formato = Pattern.compile("\"valor\":(\\d+),\"via\":\"(\\w+)\"");
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/", intercambio -> {
            String cuerpo = new String(intercambio.getRequestBody().readAllBytes());
            Matcher pago = formato.matcher(cuerpo);
            int codigo = !("Bearer " + args[1]).equals(intercambio.getRequestHeaders().getFirst("Authorization")) ? 401
                : pago.find() ? 200 : 400;
            System.out.println(codigo == 200 ? "Pago: $ " + pago.group(1) + " por " + pago.group(2) : codigo + ": " + cuerpo);
            intercambio.sendResponseHeaders(codigo, -1);
            intercambio.close();
        });
        servidor.start();
    }
}
