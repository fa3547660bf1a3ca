/*
 * Launcher of the real River services for tests and the example: Outrigger spaces (JavaSpace05)
 * and one Mahalo transaction manager, started in this JVM, listening on 127.0.0.1 only and
 * joining no lookup group, so nothing is multicast. close() destroys them all.
 */
package com.dortanex.stubs;

import com.sun.jini.admin.DestroyAdmin;
import com.sun.jini.start.LifeCycle;
import com.sun.jini.start.ServiceProxyAccessor;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ServerSocketFactory;

import net.jini.admin.Administrable;
import net.jini.core.transaction.server.TransactionManager;
import net.jini.space.JavaSpace05;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalRiverServices implements AutoCloseable {

    public JavaSpace05 startSpace() throws Exception {
        return (JavaSpace05) start("com.sun.jini.outrigger.TransientOutriggerImpl", "com.sun.jini.outrigger");
    }

    public TransactionManager startTransactionManager() throws Exception {
        if (transactionManager == null) {
            transactionManager = (TransactionManager) start("com.sun.jini.mahalo.TransientMahaloImpl",
                                                            "com.sun.jini.mahalo");
        }
        return transactionManager;
    }

    /**
     * Destroys every service started here; one that cannot be destroyed is logged and passed over.
     */
    @Override
    public void close() {
        for (Object proxy : proxies) {
            try {
                ((DestroyAdmin) ((Administrable) proxy).getAdmin()).destroy();
            } catch (Exception e) {
                logger.warn("Failed to destroy " + proxy + ": " + e);
            }
        }
        proxies.clear();
        transactionManager = null;
    }

    private Object start(String implClass, String component) throws Exception {
        File config = File.createTempFile(component, ".config");
        config.deleteOnExit();
        Files.write(config.toPath(), String.format(CONFIG, component, LoopbackServerSocketFactory.class.getName())
                .getBytes("UTF-8"));
        Constructor<?> constructor = Class.forName(implClass).getDeclaredConstructor(String[].class,
                                                                                   LifeCycle.class);
        constructor.setAccessible(true);
        LifeCycle lifeCycle = impl -> true;
        Object proxy = ((ServiceProxyAccessor) constructor.newInstance(new String[]{config.getPath()}, lifeCycle))
                .getServiceProxy();
        proxies.add(proxy);
        logger.debug("Started " + component + ": " + proxy);
        return proxy;
    }

    /**
     * Binds every server socket of the services to the loopback address.
     */
    public static class LoopbackServerSocketFactory extends ServerSocketFactory {

        @Override
        public ServerSocket createServerSocket(int port) throws IOException {
            return createServerSocket(port, 50);
        }

        @Override
        public ServerSocket createServerSocket(int port, int backlog) throws IOException {
            return new ServerSocket(port, backlog, InetAddress.getLoopbackAddress());
        }

        /**
         * The requested bind address is ignored and the socket always binds to loopback, unlike
         * the ServerSocketFactory contract, which binds to the given local address.
         */
        @Override
        public ServerSocket createServerSocket(int port, int backlog, InetAddress ignored) throws IOException {
            return createServerSocket(port, backlog);
        }
    }

    private static final String CONFIG = "import java.net.NetworkInterface;\n"
            + "import net.jini.jeri.BasicILFactory;\n"
            + "import net.jini.jeri.BasicJeriExporter;\n"
            + "import net.jini.jeri.tcp.TcpServerEndpoint;\n"
            + "%1$s {\n"
            + "    serverExporter = new BasicJeriExporter(TcpServerEndpoint.getInstance(\"127.0.0.1\", 0, null,\n"
            + "            new %2$s()), new BasicILFactory());\n"
            + "    initialLookupGroups = new String[] {};\n"
            + "}\n"
            + "net.jini.discovery.LookupDiscovery {\n"
            + "    multicastInterfaces = new NetworkInterface[] {};\n"
            + "}\n";

    private final List<Object> proxies = new CopyOnWriteArrayList<Object>();
    private TransactionManager transactionManager;
    private static final Logger logger = LoggerFactory.getLogger(LocalRiverServices.class);
}
