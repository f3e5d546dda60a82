// Stand-in for the caja's (the till's) webhook server, which can't be had here: prints each payment
// it receives, answers 401 to a wrong token and 400 to a body it can't read.
// Run: java stubs/Caja.java PORT TOKEN
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Caja {
    private static final Pattern PAGO = Pattern.compile("\"valor\"\\s*:\\s*(\\d+)\\s*,\\s*\"via\"\\s*:\\s*\"(\\w+)\"");

    public static void main(String[] args) throws Exception {
        int puerto = Integer.parseInt(args[0]);
        String autorizacion = "Bearer " + args[1];
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
        servidor.createContext("/", intercambio -> {
            String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher pago = PAGO.matcher(cuerpo);
            int codigo = !autorizacion.equals(intercambio.getRequestHeaders().getFirst("Authorization")) ? 401
                : !pago.find() ? 400 : 200;
            System.out.println(codigo == 200 ? "Pago recibido: $ " + pago.group(1) + " por " + pago.group(2)
                : "Rechazado (" + codigo + "): " + cuerpo);
            intercambio.sendResponseHeaders(codigo, -1);
            intercambio.close();
        });
        servidor.start();
        System.out.println("Caja escuchando en http://127.0.0.1:" + puerto + "/");
    }
}
