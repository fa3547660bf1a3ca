/*
 * Runs a SOAP round trip in one process on a free loopback port. The handler chain is set on the
 * endpoint before publish, so the server's logging handlers see every request and reply. The
 * client is built from the published WSDL and adds a handler of its own. The endpoint is then
 * stopped, and the JVM exits.
 */
package com.dortanex.example;

import com.dortanex.infrastructure.logging.xml.ws.LogMessage;
import com.dortanex.infrastructure.logging.xml.ws.LogSoapMessage;
import com.dortanex.xml.ws.confabulation.Direction;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;

import javax.jws.WebService;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;

/**
 * The JAX-WS runtime's part: publishes a one-operation service on 127.0.0.1 with both logging
 * handlers in its chain, calls it once through a client whose chain logs outbound messages, prints
 * the answer and exits.
 */
public class WebServiceExample {

    @WebService(targetNamespace = "urn:example")
    public interface Payment {
        String pay(String instruction);
    }

    @WebService(endpointInterface = "com.dortanex.example.WebServiceExample$Payment", serviceName = "PaymentService",
                targetNamespace = "urn:example")
    public static class PaymentService implements Payment {
        @Override
        public String pay(String instruction) {
            return "Accepted: " + instruction;
        }
    }

    public static void main(String[] args) throws Exception {
        int port;
        // Port 0 lets the OS pick a free loopback port; the probe socket is closed again before
        // the endpoint binds that port.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        String address = "http://127.0.0.1:" + port + "/payment";
        Endpoint endpoint = Endpoint.create(new PaymentService());
        // Set before publish so the chain is in place for the first request.
        endpoint.getBinding().setHandlerChain(Arrays.<Handler>asList(new LogMessage(Direction.Both, "server"),
                                                                     new LogSoapMessage(Direction.Both, "server")));
        endpoint.publish(address);

        // The QName must match the targetNamespace and serviceName on PaymentService, or no
        // service is found in the WSDL.
        Payment client = Service.create(new URL(address + "?wsdl"), new QName("urn:example", "PaymentService"))
                .getPort(Payment.class);
        ((BindingProvider) client).getBinding().setHandlerChain(
                Arrays.<Handler>asList(new LogMessage(Direction.Outbound, "client")));
        System.out.println("Answer: " + client.pay("Charge card 4111111111111111 for 10 EUR"));

        endpoint.stop();
        System.exit(0);
    }
}
