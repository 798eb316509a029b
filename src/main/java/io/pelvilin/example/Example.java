package io.pelvilin.example;

import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import standin.StandInServer;

/**
 * Alice sends Bob a text through the stand-in server; Bob reads it and Alice gets the read receipt.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Sets the root logger level so that only warnings and errors are printed.
        Logger.getLogger("").setLevel(Level.WARNING);
        // getPort gives the port the server actually bound; both managers use it in their service
        // URL.
        StandInServer server = StandInServer.start(0);
        Map<String, Object> config = Map.of("serviceUrl", "http://localhost:" + server.getPort());
        EquationManager alice = register(new EquationManager(Files.createTempDirectory("alice"), config), "+15550100", server);
        EquationManager bob = register(new EquationManager(Files.createTempDirectory("bob"), config), "+15550111", server);
        UserRecord bobInAlice = addContact(alice, bob);
        UserRecord aliceInBob = addContact(bob, alice);

        CompletableFuture<MessageDbRecord> received = new CompletableFuture<>();
        CompletableFuture<List<?>> read = new CompletableFuture<>();
        // The proxy calls this lambda for every MessagingClient method; only gotMessageRecord is
        // used, and its first argument is the MessageRecord.
        bob.setWaveClient(client((method, a) -> {
            if (method.equals("gotMessageRecord")) {
                received.complete(((MessageRecord) a[0]).message());
            }
        }));
        alice.setWaveClient(client((method, a) -> {
            // Keeps only receipts whose third argument equals ReceiptType.READ's code; the fourth
            // argument, a list, is what main prints.
            if (method.equals("gotReceiptMessage") && (int) a[2] == ReceiptType.READ.getV()) {
                read.complete((List<?>) a[3]);
            }
        }));
        bob.getSignalBridge().startListening();

        alice.getSignalBridge().sendMessage(bobInAlice.recipient().key(), new Message("Hello Bob!"), 0, List.of());
        MessageDbRecord message = received.get(30, TimeUnit.SECONDS);
        System.out.println("Bob received: " + message.body());

        alice.getSignalBridge().startListening();
        // The receipt names the message by its dateSent and is addressed to Alice's ACI as stored
        // in Bob's contacts.
        bob.getSignalBridge().sendReadReceipt(List.of(message.dateSent()), aliceInBob.aci());
        System.out.println("Alice got a READ receipt for " + read.get(30, TimeUnit.SECONDS));

        alice.getSignalBridge().shutdown();
        bob.getSignalBridge().shutdown();
        // Ends the JVM even if background threads are still running after shutdown.
        System.exit(0);
    }

    static EquationManager register(EquationManager manager, String number, StandInServer server) {
        manager.getSignalBridge().registerAccount(number, "token", "sms", manager.getAciStore());
        System.out.println(number + ": " + manager.getSignalBridge().confirmRegistrationCode(server.verificationCode(number)));
        return manager;
    }

    /**
     * Copies the other manager's self user into this manager's store as a contact that is neither
     * blocked nor self, with the same ACI, number and profile key.
     */
    static UserRecord addContact(EquationManager manager, EquationManager other) {
        UserRecord user = other.getAccount().getUser();
        return manager.getUserService().createUser(user.aci(), user.e164(), user.profileKey(), false, false);
    }

    /**
     * Every interface call passes its method name and arguments to the callback and returns null;
     * a method with a primitive return type would therefore throw NullPointerException when
     * called.
     */
    static MessagingClient client(BiConsumer<String, Object[]> callback) {
        return (MessagingClient) Proxy.newProxyInstance(MessagingClient.class.getClassLoader(), new Class<?>[]{MessagingClient.class},
                (proxy, method, args) -> {
                    callback.accept(method.getName(), args);
                    return null;
                });
    }
}
