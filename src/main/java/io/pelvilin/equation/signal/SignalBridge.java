/*
 * Connects the app's manager, SQLite storage and UI client to the Signal service, for both
 * receiving and sending. The constructor builds the network configuration and NetworkAPI, then
 * fetches the authenticated, unauthenticated and storage clients plus a SignalSender in an
 * asynchronous task, so those fields stay null until that task finishes. startListening then runs
 * one reader thread per message client; each thread decrypts envelopes through the manager and
 * routes their content parts to the MessageContentProcessor, the manager or the canvas and proxy
 * handlers here. Outgoing direct and group messages are first stored and shown through the
 * MessagingClient, then handed to the SignalSender, and group sends try the sender-key path before
 * falling back to per-recipient sends. Registration, unlinking and device-transfer import live
 * here too, the last checking an HMAC-SHA256 over the backup before AES-CBC decrypting and
 * gunzipping it.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/**
 * This class is the low level interface to the Signal server.
 * 
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());

    /**
     * Public and non-final, so any code may reassign this user agent string at runtime.
     */
    public static String SIGNAL_USER_AGENT = "Signal-Desktop/5.30.0 Linux";

    /**
     * Base64 text that getCertificateValidator decodes, from offset 0, into the EC public key used
     * as the root when validating sender certificates.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";

    public static String ZKGROUP_SERVER_PUBLIC_PARAMS = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";

    /**
     * Central manager that supplies storage, the account, the network monitor, envelope decryption
     * and group lookups to nearly every method here.
     */
    private final EquationManager waveManager;

    /**
     * Null until the first createMessagePipes task completes, and replaced on each later run by a
     * sender bound to the freshly fetched clients; every send path dereferences it.
     */
    private SignalSender sender;

    /**
     * Set by createMessagePipes, read by startListening to start the identified reader thread, and
     * halted by shutdown.
     */
    private NetworkClient authenticatedPipe;

    /**
     * Set by createMessagePipes; its reader thread is started second by startListening and it is
     * passed to SignalSender for unidentified sends.
     */
    private NetworkClient unauthenticatedPipe;

    /**
     * Fetched alongside the message clients; this class only halts it on shutdown.
     */
    private NetworkClient storageClient;

    /**
     * Taken from the ACI store in the constructor and passed both to NetworkAPI and to each
     * SignalSender that createMessagePipes builds.
     */
    private CredentialsProvider credentialsProvider;

    /**
     * One lock instance shared with every SignalSender created here, so a recreated sender still
     * uses the same lock.
     */
    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;

    /**
     * The ACI part of rootStore, cast to WaveStore; it provides the credentials and, in unlink,
     * this device's id.
     */
    private final WaveStore aciStore;

    private final StoryService storyService;

    private final UserService userService;

    private final SqliteStorageBean sqliteStorageBean;

    /**
     * Handles ignore rules and data, typing and receipt content; it is given this bridge, so it
     * can call back into the methods here.
     */
    private final MessageContentProcessor mcp;

    private final SyncMessageProcessor syncMessageProcessor;

    private NetworkConfiguration networkConfiguration;

    /**
     * Built once in the constructor and never replaced; createMessagePipes only refetches clients
     * from it.
     */
    private final NetworkAPI networkAPI;

    /**
     * Used here to decrypt group avatars with a group's secret parameters.
     */
    private final GroupsV2Operations groupsV2Operations;

    /**
     * UI-side receiver for stored messages, receipts, canvas updates, contacts and user updates;
     * null until setMessagingClient runs.
     */
    private MessagingClient waveClient;

    /**
     * Two worker threads run the asynchronous direct sends from sendSignalMessage, so at most two
     * such sends are in flight at once; shutdown stops it from accepting more.
     */
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);

    private final Map<String, Object> config;

    
    
    /**
     * Wiring order matters: the optional proxy starts first, then the store, credentials and lock
     * are set, the content processor is built with a reference to this partly constructed bridge,
     * and only then is networking set up. A proxy start failure is logged and construction carries
     * on without it.
     */
    public SignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore,
            StoryService storyService, UserService userService) {
        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config " + config);
        sqliteStorageBean = waveManager.getSqliteStorageBean();
        // The proxy preference defaults to false, so the QUIC transport starts only when it has
        // been explicitly enabled in stored preferences.
        if (sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false)) {
            QuicServerTransport quicServerTransport = new QuicServerTransport();
            try {
                quicServerTransport.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
        }
        this.aciStore = (WaveStore) rootStore.aci();

        credentialsProvider = aciStore.getCredentialsProvider();

        lock = new LockImpl();
        mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        syncMessageProcessor = new SyncMessageProcessor(waveManager);

        networkConfiguration = createNetworkConfiguration();
        networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration, waveManager.getNetworkMonitor());
        // The returned future is not awaited, so the constructor returns while the clients and
        // sender may still be null.
        createMessagePipes();

        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(networkConfiguration), 1000); // TODO max group size
    }

    /**
     * Wall-clock time in milliseconds of the last accepted createMessagePipes call, used for its
     * one-second throttle.
     */
    long networkLastTried = 0;

    /**
     * Calls less than a second apart are dropped: a call at 1000 ms followed by one at 1500 ms
     * returns an already completed future for the second without rebuilding anything. Otherwise
     * the work runs on the common pool, waits for connectivity if the monitor reports offline, and
     * then replaces all three clients and the sender.
     */
    private CompletableFuture<Void> createMessagePipes() {
        if (System.currentTimeMillis() - networkLastTried < 1000) {
            LOG.severe("Requested to recreate network, but we tried less than a second ago");
            // Prints the caller's stack to stderr so the source of the repeated request shows up
            // in the logs.
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        }
        networkLastTried = System.currentTimeMillis();
        return CompletableFuture.runAsync(() -> {
            NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
            // Snapshot of connectivity; if already online the wait below is skipped entirely.
            boolean ns = networkMonitor.networkStatus;
            if (!ns) {
                CountDownLatch cdl = new CountDownLatch(1);
                // Only a true notification releases the latch, so reports of going offline while
                // waiting are ignored and the task keeps blocking.
                Consumer<Boolean> callback = (connected) -> {
                    if (connected) {
                        cdl.countDown();
                    }
                };
                networkMonitor.addNetworkListener(callback);
                try {
                    cdl.await();
                    // The listener is removed after the latch opens, so it does not linger and
                    // count down a latch nobody waits on.
                    networkMonitor.removeNetworkListener(callback);
                } catch (InterruptedException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
            // These three assignments happen off the caller's thread, so other threads may briefly
            // see a mix of old and new clients.
            authenticatedPipe = networkAPI.getIdentifiedClient();
            unauthenticatedPipe = networkAPI.getUnidentifiedClient();
            storageClient = networkAPI.getStorageClient();
            // A fresh sender is bound to the newly fetched clients, so sends after a rebuild go
            // through the current connections.
            sender = new SignalSender(networkAPI, credentialsProvider, rootStore, authenticatedPipe, unauthenticatedPipe, lock);
        });
    }

    private NetworkConfiguration createNetworkConfiguration() {
        return NetworkConfiguration.createNetworkConfiguration(config);
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }

    /**
     * Passes a raw HTTP request and body straight to NetworkAPI and returns its response
     * unchanged.
     */
    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return networkAPI.sendRequest(request, payload);
    }

    public void setMessagingClient(MessagingClient client) {
        // The same client is passed to the content processor so incoming and outgoing events reach
        // one receiver.
        this.waveClient = client;
        mcp.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    /**
     * Each call decodes the trust root again and returns a new validator; a malformed key surfaces
     * as an unchecked RuntimeException.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            // TODO move this to config? This is a constant I believe, but not
            // sure changes are right.
            ECPublicKey unidentifiedSenderTrustRoot = new ECPublicKey(Base64.getDecoder()
                    .decode(SignalBridge.UNIDENTIFIED_SENDER_TRUST_ROOT), 0);
            return new CertificateValidator(unidentifiedSenderTrustRoot);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Error creating certificateValidator", e);
        }
    }
    
    public MessageContentProcessor getMessageContentProcessor() {
        return this.mcp;
    }

    /**
     * The identified client is started first; if it is null, the IOException is thrown before the
     * unidentified thread starts, so neither listens, and the error is only logged. Calling this
     * before the constructor's asynchronous client setup finishes leads to that path.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            processMessagePipe(authenticatedPipe, "MessagePipeProcessor");
            processMessagePipe(unauthenticatedPipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to " + ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Halting the clients makes each reader thread see the HALT status on its next failed read and
     * leave its loop. The executor stops accepting new direct sends, though tasks already
     * submitted still run.
     */
    public void shutdown() {
        if (authenticatedPipe != null) {
            authenticatedPipe.halt();
        }
        if (unauthenticatedPipe != null) {
            unauthenticatedPipe.halt();
        }
        if (storageClient != null) {
            storageClient.halt();
        }
        messageExecutorService.shutdown();
    }
    
    /**
     * Wall-clock time in milliseconds of the last accepted key request, for the ten-second
     * throttle in requestStorageKey.
     */
    long lastKeysRequest = 0;

    static {
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        try {
            Path target = Files.createTempFile("wwg", ".jks");
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", target.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            target.toFile().deleteOnExit();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Sends a sync request of type KEYS to this account's other devices. Requests within ten
     * seconds of the last one are dropped: calls at 0 ms and 5000 ms send once, and a call at
     * 12000 ms sends again. The timestamp is recorded before sending, so a failed send still
     * blocks retries for ten seconds; the result is only logged.
     */
    public void requestStorageKey() throws IOException {
        if (System.currentTimeMillis() - lastKeysRequest < 10 * 1000) {
            LOG.warning("We got a request to get Keys, but we ignore since we already tried at " + lastKeysRequest);
            return;
        }
        lastKeysRequest = System.currentTimeMillis();
        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        syncBuilder.setRequest(SignalServiceProtos.SyncMessage.Request.newBuilder()
                .setType(SignalServiceProtos.SyncMessage.Request.Type.KEYS));
        LOG.info("Send syncMessage with a request for keys");
        SendMessageResult result = sender.sendSyncMessage(syncBuilder.build());
        LOG.info("Did send sendSyncMessage for keys, result = " + result + " and success = " + result.isSuccess());
    }

    /**
     * Starts a named thread that loops reading envelopes from the given client until that client
     * is halted; the thread keeps its own message count, start time and auto-commit flag,
     * independent of any other reader thread.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe " + pipe + " named " + name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }

        // While the backlog is processed, the DB is not in auto-commit mode: we commit every 100 messages,
        // and switch to auto-commit once the queue is empty or after 15 minutes.
        final int messagesPerTransaction = 100;
        Thread t = new Thread(name) {
            @Override
            public void run() {
                int failures = 0;
                long msgCount = 0;
                boolean listen = true;
                boolean autoCommit = false;
                long startTime = System.currentTimeMillis();
                try {
                    // Leaving auto-commit here makes the backlog rows accumulate in one
                    // transaction until the explicit commits below; a failure is logged and the
                    // loop runs anyway.
                    sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        SignalServiceEnvelope envelope = pipe.read(300, TimeUnit.SECONDS);
                        // null when no envelope arrived within the timeout
                        LOG.info("Envelope = " + envelope);
                        // The count includes reads that returned no envelope, so after 99 messages
                        // one empty read triggers the commit at 100.
                        msgCount++;
                        // Example with 100 per transaction: reads 100, 200, 300 commit while still
                        // in backlog mode; once auto-commit is on, this branch is skipped.
                        if (!autoCommit && msgCount % messagesPerTransaction == 0) {
                            LOG.info("Still receiving past messages, commit now with " + msgCount + " messages");
                            sqliteStorageBean.getConnection().commit();
                        }
                        // 15 * 60 * 1000 = 900000 ms; past that, auto-commit is forced even if the
                        // backlog never reported empty.
                        if (!autoCommit && (System.currentTimeMillis() - startTime) > 15 * 60 * 1000) {
                            LOG.warning("After 15 minutes, we're still not in autoCommit, hard force, msgcount= " + msgCount);
                            autoCommit = true;
                            sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                        }
                        // nothing new is coming, so we assume that the queue is empty.
                        if (envelope == null) {
                            LOG.info("Got indication that queue is empty, we processed backlog with count = "+ msgCount);
                            if (autoCommit) {
                                LOG.warning("We're already in autoCommit");
                            } else {
                                // By the JDBC rules, switching auto-commit on in the middle of a
                                // transaction commits it, so rows since the last explicit commit
                                // are saved here.
                                autoCommit = true;
                                sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                                LOG.info("DB is in autocommit now");
                            }
                            // Goes back to reading; later empty reads only log that auto-commit is
                            // already on.
                            continue;  
                        }
                        LOG.info(name + "[PMP] got envelope " + Objects.hashCode(envelope) + " with type = " + envelope.getType() + " and source =  " + envelope.getSourceIdentifier() + "or " + envelope.getSourceUuid() + ", will now decrypt");
                        long processingStart = System.currentTimeMillis();
                        // Receipt-type envelopes are skipped without decryption; every other
                        // envelope is decrypted by the manager and dispatched.
                        if (!envelope.isReceipt()) {
                            SignalServiceCipherResult cipherResult = waveManager.mydecrypt(envelope);
                            processIncomingMessage(cipherResult, envelope.getEnvelope());
                        }
                        long delta = System.currentTimeMillis() - processingStart;
                        LOG.info("[PMP] processed content in " + delta);
                    } catch (Throwable ex) {
                        if (pipe.getWsStatus() == NetworkClient.WsStatus.HALT) {
                            listen = false;
                            LOG.info("NetworkClient used by " + pipe + " was closed. Stop processing this pipe.");
                        } else {
                            ex.printStackTrace();
                            System.err.println("Despite the above exception, we continue listening.");  
                            LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                        }
                    }
                }
                LOG.warning("We stopped listening for incoming messages.");
            }
        };
        t.start();
    }

    /**
     * Handles one decrypted envelope. A null result returns at once. An unknown sender is created
     * as a new user first. The destination is resolved from the content, and if it is null the
     * message is dropped. Ignore rules then run; if they throw, the error is logged and processing
     * continues. The content parts are then handled in a fixed order: sync, data, typing, receipt,
     * call, edit, decryption error.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope)
            throws InvalidMessageException, IOException {
        if (cipherResult == null) {
            LOG.warning("We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        SignalServiceProtos.Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();
        LOG.info("Got cipherresult " + cipherResult + " with metadata = " + metadata + " and me164 = " + metadata.getSourceE164());
        LOG.info("servertimestamp = " + envelope.getServerTimestamp() + " and src timestamp = " + envelope.getTimestamp());
        LOG.finest("Content = " + content);
        // Built from the envelope metadata, not the stored user; its service id is used below to
        // find the sessions to archive after a decryption error.
        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(),
                metadata.getSourceE164());
        if (content != null) {
            LOG.info("Process Content " + address.getServiceId() + " and uuid = " + address.getUuid());
            UserRecord sender = userService.getUserByServiceId(metadata.getSourceServiceId()).orElse(null);
            if (sender == null) {
                LOG.warning("We don't know sender yet " + metadata.getSourceServiceId() + ":" + metadata.getSourceDeviceId() + ":" + metadata.getSourceE164());
                // The service id is cast to an ACI, and the new user is stored without a profile
                // key.
                sender = userService.createUser((ServiceId.Aci) metadata.getSourceServiceId(), metadata.getSourceE164(), null, false, false);
            }
            RecipientRecord channelRecipient = getMessageDestination(content, sender);
            LOG.info("Sender = " + sender.key() + ", channel = " + channelRecipient);
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                return;
            }
            LOG.info("Got message for channelRecipientKey = " +channelRecipient.key());
            // TODO: are we sure that we can get null channelKey here?
            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());
            LOG.info("channelKey = " +channelKey);
            try {
                boolean ignoreMe = mcp.shouldIgnore(content, sender.recipient(), channelRecipient);
                if (ignoreMe) {
                    LOG.warning("IGNORE message from " + sender.aci());
                    return;
                } else {
                    LOG.info("dont ignore message from " + sender.aci());
                }
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }
            // The sync message is passed along with the sender and the resolved destination, and
            // the other parts of the same content are still examined afterwards.
            if (content.hasSyncMessage()) {
                LOG.info("[MessagePipe] envelope has syncmessage");
                SignalServiceProtos.SyncMessage syncMessage = content.getSyncMessage();
                waveManager.processSyncMessage(envelope, syncMessage, sender, channelRecipient);
            }

            if (content.hasDataMessage()) {
                SignalServiceProtos.DataMessage dataMessage = content.getDataMessage();
                // Canvas and proxy payloads take the place of normal data handling, so a data
                // message carrying either one never reaches the content processor.
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(), sender, dataMessage);
                } else if (dataMessage.hasProxyMessage()) {
                    processProxyMessage(dataMessage);
                } else {
                    mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient);
                }
            }
            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");
                // This return ends the whole method, so any receipt, call, edit or
                // decryption-error part in the same content is not handled when typing indicators
                // are off.
                if (!waveManager.getAccount().getPreferences().typingIndicators()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(), sender.recipient().key(), channelRecipient.key());
            }
            if (content.hasReceiptMessage()) {
                // With read receipts off, this likewise returns from the whole method and skips
                // the parts that follow.
                if (!isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }
                LOG.info("[MessagePipe] envelope has receiptmessage.");
                // The envelope timestamp goes with the receipt's own timestamps, keyed to the
                // sender's recipient.
                mcp.processReceiptMessage(content.getReceiptMessage(), envelope.getTimestamp(), sender.recipient().key());
            }
            if (content.hasCallMessage()) {
                // Age of the call message in milliseconds; an offer 90000 ms old is logged as old
                // but still passed on, because the call below runs regardless.
                long timediff = System.currentTimeMillis() - envelope.getTimestamp();
                if (timediff > 60000) {
                    LOG.info("Storing but not processing old call offer mesage, elapsed time = " + timediff);
                }
                waveManager.processCallMessage(content, sender, metadata.getSourceDeviceId(), envelope.getTimestamp());

            }
            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                // An edit reuses data-message processing, adding the timestamp of the message it
                // replaces.
                mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage().getTargetSentTimestamp());
            }
            if (content.hasDecryptionErrorMessage()) {
                LOG.info("Content has a decriptionErrorMessage");
                // We fix this by archiving the sender's sessions whose ratchet key matches the one in the error.
                try {
                    // The error is parsed from the raw protobuf bytes; an invalid key in it lands
                    // in the catch below and only gets logged.
                    DecryptionErrorMessage dem = new DecryptionErrorMessage(content.getDecryptionErrorMessage().toByteArray());
                    ECPublicKey ecp = dem.getRatchetKey().orElse(null);
                    LOG.info("DeviceId = " + dem.getDeviceId() + " and timestamp = " + dem.getTimestamp() + " and dem = " + dem);
                    // Without a ratchet key there is nothing to match, so the list is empty and no
                    // session is archived.
                    List<Integer> ids = ecp == null ? List.of() : waveManager.getAciStore().getSubDeviceSessions(address.getServiceId().toServiceIdString());
                    for (Integer id : ids) {
                        SignalProtocolAddress spa = new SignalProtocolAddress(address.getServiceId(), id);
                        SessionRecord sessionRecord = waveManager.getAciStore().loadSession(spa);
                        // Only sessions whose current ratchet key equals the one reported are
                        // archived; the sender's other device sessions are left alone.
                        boolean matches = sessionRecord.currentRatchetKeyMatches(ecp);
                        LOG.info("MATCHES " + id + "? " + matches);
                        if (matches) {
                            LOG.info("Archive session " + spa);
                            waveManager.getAciStore().archiveSession(spa);
                        }
                    }
                } catch (InvalidKeyException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }

    }
    
    /**
     * Converts the contact to a ContactRecord and passes it to the client; it needs
     * setMessagingClient to have been called.
     */
    public void processContactMessage(DataMessage.Contact contact) {
        LOG.info("We got a contact message");
        LOG.finest("Contact = " + contact);
        ContactRecord contactRecord = ContactRecord.create(contact);
        waveClient.gotContactRecord(contactRecord);
    }

    /**
     * Applies an incoming canvas to the channel of the given recipient. Body ranges become mention
     * ranges when a mention ACI is present, otherwise styled ranges. With no stored canvas, one is
     * created; otherwise the first stored record is updated. The version is narrowed to int. After
     * a non-null key comes back, the record is reread and pushed to the client.
     */
    public void processCanvasMessage(RecipientKey rKey, UserRecord sender, DataMessage dataMessage) {
        LOG.info("Need to update canvas for recipient " + rKey);
        ChannelKey channelKey
                = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        DataMessage.CanvasMessage canvasMessage = dataMessage.getCanvasMessage();
        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange : bodyRangesList) {
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                // The protobuf style is mapped by its numeric value through the manager's lookup.
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        List<CanvasDbRecord> records = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        CanvasKey canvasKey = null;
        if (records.isEmpty()) {
            LOG.info("We don't have a canvas yet. New version = " + canvasMessage.getVersion());
            CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey, canvasMessage.getIdentifier(),
                    sender.recipient().key(),
                    canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);
        } else {
            // More than one canvas per channel is only logged; the first record returned is the
            // one updated.
            if (records.size() > 1) {
                LOG.severe("We have more than 1 canvas on channel " + channelKey);
            }
            CanvasKey key = records.get(0).key();
            LOG.info("our most recent version was " + records.get(0).version()
                    + " and new one = " + canvasMessage.getVersion());
            UpdateCanvasRequest updateCanvasRequest = new UpdateCanvasRequest(key, sender.recipient().key(),
                    canvasMessage.getContent(), bodyRanges, (int) canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().updateCanvas(updateCanvasRequest);
        }
        if (canvasKey != null) {
            CanvasDbRecord canvasRecord = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
            waveClient.gotCanvasUpdate(canvasRecord);
        }
    }

    /**
     * Stores the host, port, identifier and remote id from the proxy payload as a new proxy record
     * with a null key; every such message leads to another createProxy call.
     */
    public void processProxyMessage(DataMessage dataMessage) {
        DataMessage.ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null, msg.getHost(), msg.getPort(), msg.getIdentifier(), msg.getRemoteId());
        sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: " + pr);
    }

    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa, Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = ssa.asStream();
            InputStream is = stream.getInputStream();
            try {
                LOG.severe("Stream attachemnt not supported!");
                int len = is.available();
                byte[] b = new byte[len];
                is.read(b);
                Path tf = Files.createTempFile("att", "");
                Files.write(tf, b);
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

            return null;
        } else {
            Thread.dumpStack();
            throw new RuntimeException();
        }
    }

    /**
     * Picks the recipient a message belongs to by checking in order: a story with a group master
     * key, a data message with group context, an edit with group context, then a typing message
     * with a group id. Story and edit fall back to the sender when the group is unknown, while a
     * data message creates the group recipient. Anything else goes to the sender.
     */
    private RecipientRecord getMessageDestination(SignalServiceProtos.Content content, UserRecord sender) {
        if (content.hasStoryMessage() && content.getStoryMessage().hasGroup() && content.getStoryMessage().getGroup().hasMasterKey()) {
            return waveManager.getGroupRecipient(content.getStoryMessage().getGroup()).orElse(sender.recipient());
        } else if (SignalServiceProtoUtil.hasGroupContext(content.getDataMessage())) {
            GroupContextV2 groupV2 = content.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            return waveManager.getGroupRecipient(groupV2).orElseGet(() -> waveManager.createGroupRecipient(groupV2));
        } else if (content.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(content.getEditMessage().getDataMessage())) {
            return waveManager.getGroupRecipient(content.getEditMessage().getDataMessage().getGroupV2()).orElse(sender.recipient());
        } else if (content.hasTypingMessage() && content.getTypingMessage().hasGroupId()) {
            GroupIdentifier gi = null;
            ByteString groupId = content.getTypingMessage().getGroupId();
            try {
                gi = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // A malformed group id leaves this null and falls through to returning the sender,
            // whereas a well-formed but unknown id returns null and the caller drops the message.
            if (gi != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(gi);
                if (group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    return null;
                }
                return group.get().recipient();
            }
        } 
        LOG.info("return sender as destination: " + sender.recipient());
        return sender.recipient();
    }

    /**
     * Zero as the original timestamp means the message is sent as a plain message, not as an edit.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message,
            MessageDbRecord messageDbRecord) throws IOException {
        return sendSignalMessage(serviceId, message, messageDbRecord, 0);
    }

    /**
     * Sends asynchronously on the two-thread executor and returns the message's own timestamp
     * right away, before the send completes. Sealed-sender access comes from the recipient's mode
     * and profile key plus our own profile key. On success, and when a database record is given,
     * its receipt status becomes SENT and the client is told; a null record, as with reactions and
     * canvas, skips that.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message,
            MessageDbRecord messageDbRecord, long origTimestamp) throws IOException {
        LOG.info("msg timestamp = " + message.getTimestamp() + " with quote? " + message.hasQuote() + " to = " + serviceId);
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        UserRecord user = userService.getUserByServiceId(serviceId).orElse(null);
        Account account = waveManager.getAccount();
        try {
            Optional<UnidentifiedAccessPair> uap = Optional.of(UnidentifiedAccessUtil.
                    getUnidentifiedAccessPair(user.sealedSenderMode(), 
                            user.profileKey(), account.getUser().profileKey()));
            // Captured before sending so the receipt update later uses the message timestamp, not
            // the completion time.
            long timestamp = message.getTimestamp();
            String destid = add.getServiceId().toString();
            if (account.getUser().getServiceId().get().toServiceIdString().equals(destid)) {
                throw new RuntimeException();
            }

            CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(() -> {
                try {
                    LOG.info("Sending datamessage " + message.getTimestamp());
                    SignalServiceProtos.EditMessage ssem = null;
                    // A positive original timestamp wraps the same data message in an EditMessage
                    // aimed at that earlier message; zero sends no edit wrapper.
                    if (origTimestamp > 0) {
                        ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(origTimestamp).build();
                    }
                    return sender.sendDataMessage(add, uap, 
                        ContentHint.RESENDABLE, message, true, false, ssem);
                } catch (UntrustedIdentityException | IOException ex) {
                    Logger.getLogger(EquationManager.class.getName())
                            .log(Level.SEVERE, null, ex);
                    // Checked exceptions cannot leave a Supplier, so they are wrapped and reach
                    // the exceptionally handler below.
                    throw new IllegalArgumentException(ex);
                }
            },
                    messageExecutorService);

            // Turning any exception into a network-failure result means the thenAccept stage
            // always runs and logs a non-success result instead of being skipped.
            sendTask.exceptionally(exception -> {
                LOG.log(Level.SEVERE, "Error sending message", exception);
                return SendMessageResult.networkFailure(add);
            }).thenAccept((SendMessageResult result) -> {
                if (result.isSuccess()) {
                    LOG.info("Succeeded sending message");
                    if (messageDbRecord != null) {
                        sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(),
                                ReceiptType.SENT, timestamp);
                        waveClient.gotReceiptMessage(null, messageDbRecord.receiverKey(),
                                ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), timestamp);
                    }
                } else {
                    LOG.warning("Result for sending message = " + result);
                }
                LOG.info("Need to update receipt on client msg");
            });
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, "UntrustedIdentityException!", ex);
            throw new IOException("Could not send message to " + add, ex);
        } 
        return message.getTimestamp();
    }

    /**
     * Splits group members into those with sealed-sender access, sent via sender key in one call,
     * and the rest, sent per recipient. A sender-key failure for an address moves that address to
     * the per-recipient list with empty access; a NoSession or IO error moves all of them. Returns
     * the current time when at least one send succeeded and no per-recipient send failed,
     * otherwise -1.
     */
    public long sendSignalGroupMessage(SignalServiceProtos.DataMessage message, GroupRecord mygroup, long origTimestamp)
            throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException,
            NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        boolean success = false;
        boolean failed = false;
        byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupUsers(mygroup);
        UUID distribution = mygroup.distributionId();

        List<SignalServiceAddress> registered = new LinkedList<>();
        List<SignalServiceAddress> unregistered = new LinkedList<>();
        List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();

        // The four lists are filled in step, so each address and the access entry at the same
        // index belong to the same member.
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);

        if (registered.size() > 0) {
            LOG.info("Sending to " + registered.size() + " registered members (senderkey) with distributionId = " + distribution + " and title = " + mygroup.title());
            try {
                SignalServiceProtos.EditMessage ssem = null;
                if (origTimestamp > 0) {
                    ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(origTimestamp).build();
                }

                List<SendMessageResult> results = sender.sendGroupDataMessage(distribution, Optional.of(groupId),
                        registered,
                        registeredAccess, false, ContentHint.DEFAULT, message, true, false, ssem);

                LOG.info("Results = " + results);

                handleSendResults(results);
                // Example: three sender-key sends where one fails; that address is retried per
                // recipient, and if the retry succeeds the method still returns a time, because
                // sender-key failures do not set the failed flag.
                for (SendMessageResult srm : results) {
                    if (!srm.isSuccess()) {
                        LOG.info("networkfailure? " + srm.isNetworkFailure() + ", unreg? " + srm.isUnregisteredFailure());
                        unregistered.add(srm.getAddress());
                        unregisteredAccess.add(Optional.empty());
                        LOG.info("Failed to send to " + srm.getAddress() + " using senderkey, try legacy");
                    } else {
                        success = true;
                    }

                }

            } catch (NoSessionException | IOException ioe) {
                ioe.printStackTrace();
                LOG.info("Got IOException trying to use senderkey, send all via legacy " + ioe);

                // No results exist on this path, so success stays false unless the per-recipient
                // sends below succeed.
                for (SignalServiceAddress reg : registered) {
                    unregistered.add(reg);
                    unregisteredAccess.add(Optional.empty());
                }
            }

        } else {
            LOG.info("Sending to 0 registered senderkey members");
        }
        LOG.info("Sending to " + unregistered.size() + " unregistered members (legacy!) ");
        // True when the group yielded no sendable members at all; the per-recipient send then runs
        // with empty lists.
        boolean onlyTargetIsSelfWithLinkedDevice = unregistered.isEmpty() && registered.isEmpty();
        if (unregistered.size() > 0 || onlyTargetIsSelfWithLinkedDevice) {
            LOG.info("OnlyUs? " + onlyTargetIsSelfWithLinkedDevice);
            try {
                // The quote, sticker and related arguments are passed as null, so this fallback
                // sends the bare data message; edits are not wrapped here.
                List<SendMessageResult> res = sender.sendDataMessage(Optional.of(groupId), unregistered,
                        unregisteredAccess, false, ContentHint.DEFAULT, message, null, null, true);

                for (SendMessageResult smr : res) {
                    if (!smr.isSuccess()) {

                        LOG.warning("Failure sending to = " + smr.getAddress().getServiceId());
                        failed = true;
                    } else {
                        success = true;
                    }

                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "problem with unregisteredAccess", ex);
                failed = true;
            }
        }

        LOG.info("Return id for message: " + message.getTimestamp());
        // Example: no members and an empty result list leave success false, giving -1; one success
        // and no failures give the current time in milliseconds.
        return success && !failed ? System.currentTimeMillis() : -1;
    }

    /**
     * Identity failures are only logged; nothing is retried or changed for those addresses.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for " + result.getAddress());
            }
        });
    }

    /**
     * Uploads each attachment synchronously through the sender and maps the returned pointer to
     * the local file path. A null list gives an empty immutable map. Because a HashMap is used,
     * iterating the result does not follow the input order. An upload error propagates, and
     * earlier uploads stay on the server.
     */
    public Map<SignalServiceAttachment, Path> getUploadAttachmentsMap(List<Attachment> attachment)
            throws IOException {
        if (attachment == null) {
            return Map.of();
        }
        LOG.info("Will upload " + attachment.size() + " attachments.");
        Map<SignalServiceAttachment, Path> ssa = new HashMap<>();
        for (Attachment att : attachment) {
            SignalServiceAttachmentStream stream = AttachmentUtil.createAttachmentStream(att, networkAPI);
            SignalServiceAttachmentPointer ptr = sender.uploadAttachment(stream);
            ssa.put(ptr, att.getPath());
        }
        return ssa;
    }

    /**
     * Downloads the encrypted avatar to a temporary file, decrypts it with the group's secret
     * parameters, deletes the file and returns the plaintext as an in-memory stream; nothing is
     * written to the database here.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();

        getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = " + encryptedBytes.length + " and decbsize = " + decryptedBytes.length);

        avatarFile.delete();
        return new ByteArrayInputStream(decryptedBytes);
    }

    /**
     * Stores a direct message, shows it in the client, then sends it. A zero timestamp becomes the
     * current time. Uploads happen before the database insert, so an upload failure leaves nothing
     * stored. The return value is the data message timestamp, known before the asynchronous send
     * finishes.
     */
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp,
            List<Attachment> attachment) throws IOException {
        LOG.info("Start sending direct message");
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        ServiceId serviceId = waveManager.getServiceId(receiverKey);
        RecipientRecord channelRecipient = sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        waveMessage.senderKey(waveManager.getAccount().getUser().key());
        waveMessage.receiverKey(receiverKey);
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        // Runs before the row is inserted, so an edit can adjust the insert request first.
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);
        // attachments are uploaded and added once, by processSendingAttachments below
        DataMessage.Builder dataMessageBuilder = messageToDataMessageBuilder(waveMessage, timestamp, null, null);
        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, attachment);
        int expiration = channelRecipient.expireMessages();
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();

        // Only a positive channel timer adds expiration; 0 leaves the message and the stored row
        // without one.
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration).setExpireTimerVersion(currentExpTimerVersion);
            messageRequest.setExpiration(expiration);
            messageRequest.setExpireTimestamp(timestamp);
            waveMessage.setExpiration(expiration);
            waveMessage.setExpireTimestamp(timestamp);
        }
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        LOG.fine("Need to send message with expiration = " + expiration + " and expversion = " + currentExpTimerVersion
                + "  and started = " + timestamp + " and quotedMessageKey = " + quotedMessageKey);
        // The quoted record's sent time and sender become the quote id and author, see
        // createQuote.
        if (quotedMessageKey != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData().findByKey(quotedMessageKey);
            SignalServiceProtos.DataMessage.Quote quote = createQuote(quoteRecord);
            dataMessageBuilder.setQuote(quote);
        }
        LOG.info("Sending to " + serviceId);

        DataMessage dataMessage = dataMessageBuilder.build();
        long sentTimestamp = dataMessage.getTimestamp();
        long origTimestamp = waveMessage.getOrigTimestamp();
        messageRequest.setTimestamp(sentTimestamp);
        waveMessage.timestamp(sentTimestamp);
        
        // direct message
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        postProcessAttachments(messageKey, signalAttachments);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // Example: lastRead 1000 and timestamp 2000 move lastRead to 2000, so sending a message
        // marks the channel read up to it.
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
        }
        if (quotedMessageKey != null) {
            // Stored after the insert because it needs the new message key.
            waveManager.storeQuoteInfo(messageKey, quotedMessageKey, dataMessage.getQuote());
        }
        
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        LOG.info("Informing client about stored message");
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        
        // The row is passed along so the asynchronous success path can mark it SENT.
        sentTimestamp = sendSignalMessage(serviceId, dataMessage, dbRecord, origTimestamp);

        return sentTimestamp;
    }

    /**
     * Stores a group message, shows it, then sends it synchronously through
     * sendSignalGroupMessage. Unlike sendMessage, a zero timestamp is not replaced. Expiration is
     * copied from the group timer even when it is 0. The row is marked SENT only when the send
     * returns a positive time; the method returns the data message timestamp, not that time.
     */
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, long timestamp,
            List<Attachment> attachment, SignalServiceGroupV2 groupContext)
            throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException {
        LOG.info("Start sending groupMessage");
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setTimestamp(timestamp);
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        waveMessage.timestamp(timestamp);
        long origTimestamp = waveMessage.getOrigTimestamp();
        waveMessage.senderKey(waveManager.getAccount().getUser().key());
        waveMessage.receiverKey(groupRecipientKey);
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(groupRecipientKey);
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);

        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);
        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        int exp = mygroup.disappearingTimer();
        LOG.finer("disappearingTimer in group = " + exp);
        messageRequest.setExpiration(exp);
        messageRequest.setExpireTimestamp(timestamp);
        waveMessage.setExpiration(exp);
        waveMessage.setExpireTimestamp(timestamp);

        // ====== send message to our own db 
        LOG.info("Storing message in our db");
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        MessageDbRecord messageRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (timestamp > channelRecord.lastRead()) {
            // Uses the stored row's sent date as the new lastRead value, while the comparison uses
            // the given timestamp.
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, messageRecord.dateSent());
        }

        LOG.info("send datamessage to group with recpientuuid " + groupRecipientKey + " and " + mygroup.members().size() + "senders and rev " + mygroup.revision());
        // The client sees the message before attachments are uploaded and linked to it.
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(messageRecord));

        DataMessage.Builder dataMessageBuilder = messageToDataMessageBuilder(waveMessage, timestamp, mygroup, null);
        // Uploads and attaches the pointers to the builder, then copies the local files into the
        // attachment directory under the new message key.
        postProcessAttachments(messageKey, processSendingAttachments(dataMessageBuilder, attachment));
        DataMessage dataMessage = dataMessageBuilder.build();

        LOG.fine("origTimestamp = " + origTimestamp + ", mt = " + dataMessage.getTimestamp() + ", ts = " + timestamp);
        long sentTimestamp = sendSignalGroupMessage(dataMessage, mygroup, origTimestamp);
        LOG.info("Message is sent with timestamp " + sentTimestamp);
        if (sentTimestamp > 0) {
            sqliteStorageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, dataMessage.getTimestamp());
            waveClient.gotReceiptMessage(waveManager.getAccount().getUser().recipient().key(), groupRecipientKey, ReceiptType.SENT.getV(), List.of(timestamp), sentTimestamp);
        }
        return dataMessage.getTimestamp();
    }

    /**
     * Builds the protobuf form directly; attachments passed here are uploaded and added to the
     * message.
     */
    protected DataMessage messageToDataMessage(Message message, long timestamp, GroupRecord mygroup,
            List<Attachment> attachment) throws IOException {
        return messageToDataMessageBuilder(message, timestamp, mygroup, attachment).build();
    }

    /**
     * Sets timestamp and body, adds the group context with revision and master key plus a positive
     * group timer when a group is given, uploads any attachments, and converts body ranges. A null
     * list skips uploads.
     */
    private DataMessage.Builder messageToDataMessageBuilder(Message message, long timestamp, GroupRecord mygroup,
            List<Attachment> attachment) throws IOException {
        DataMessage.Builder builder = DataMessage.newBuilder().setTimestamp(timestamp).setBody(message.getContent());
        if (mygroup != null) {
            builder.setGroupV2(GroupContextV2.newBuilder().setRevision(mygroup.revision()).
                    setMasterKey(ByteString.copyFrom(mygroup.masterKeyBytes())));

            int exp = mygroup.disappearingTimer();
            if (exp > 0) {
                builder.setExpireTimer(exp);
            }
        }
        // The map of local paths is dropped here, so attachments passed this way are never copied
        // locally; the send methods pass null and call processSendingAttachments themselves to
        // keep it.
        processSendingAttachments(builder, attachment);
        if (message.getBodyRanges() != null) {
            List<SignalServiceProtos.BodyRange> br = message.getBodyRanges().stream().map(bodyRange -> createBodyRange(bodyRange)).toList();
            builder.addAllBodyRanges(br);
        }
        return builder;
    }

    private Map<SignalServiceAttachment, Path> processSendingAttachments(DataMessage.Builder builder,
            List<Attachment> attachment) throws IOException {
        Map<SignalServiceAttachment, Path> ssa = getUploadAttachmentsMap(attachment);
        // Each uploaded pointer becomes an AttachmentPointer entry on the message.
        builder.addAllAttachments(ssa.entrySet().stream().map(entry -> entry.getKey().asPointer().toAttachmentPointerBuilder().build()).toList());
        return ssa;
    }

    /**
     * For each uploaded attachment, copies the local file into a per-account directory under the
     * attachment root and records it against the message. The name comes from the pointer, or is
     * "rnd" plus a random UUID. A null map does nothing.
     */
    private void postProcessAttachments(MessageKey messageKey, Map<SignalServiceAttachment, Path> signalAttachments) throws IOException {
        if (signalAttachments != null) {
            for (Map.Entry<SignalServiceAttachment, Path> entry : signalAttachments.entrySet()) {
                SignalServiceAttachment att = entry.getKey();
                Path path = entry.getValue();

                String name = att.asPointer().getFileName().orElse("rnd" + UUID.randomUUID().toString());

                Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(waveManager.getAccount().getUser().recipient().key().serialize());
                Files.createDirectories(destinationDir);

                Path destinationPath = destinationDir.resolve(name);
                // Without options, Files.copy throws FileAlreadyExistsException when the target
                // exists, so a second attachment with the same file name fails here.
                Files.copy(path, destinationPath);
                LOG.info("PATH = " + path + " and dest = " + destinationPath);
                // TODO: probably we should delete "path"
                sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer().toAttachmentPointerBuilder().build(), destinationPath.toString());

            }
        }
    }

    /**
     * Read from the account preferences on each call; it gates both processing incoming receipts
     * and sending read receipts.
     */
    protected boolean isReadReceiptsEnabled() {
        return waveManager.getAccount().getPreferences().readReceipts();
    }

    /**
     * With read receipts enabled, sends one READ receipt listing all timestamps and a sync message
     * with one Read entry per timestamp naming the sender's ACI. Example: [10, 20] gives two
     * timestamps and two Read entries. If building sealed-sender access fails, the error is logged
     * and the receipt is sent with empty access.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to " + serviceId + " for " + timestamps);
        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        try {
            UserRecord user = userService.getUserByServiceId(serviceId).orElse(null);
            Account account = waveManager.getAccount();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), account.getUser().profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        ReceiptMessage.Builder builder = ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ);

        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        timestamps.forEach(t -> {
            builder.addTimestamp(t);
            syncBuilder.addRead(SignalServiceProtos.SyncMessage.Read.newBuilder().setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
        });
        sender.sendReceipt(add,
                uap, builder.build(), syncBuilder.build(), false);
    }

    /**
     * The target is identified by the original sender's service id and the original sent time,
     * while the reaction itself gets the current time. Group targets go through the group send,
     * with any error wrapped in IOException and its time or -1 returned. Direct targets return the
     * reaction's timestamp and update no receipt row. Setting remove withdraws the reaction.
     */
    public long sendReaction(String emoji, MessageDbRecord messageRecord, boolean remove)
            throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();

        long timestamp = messageRecord.dateSent();
        SignalServiceProtos.DataMessage.Reaction reaction
                = SignalServiceProtos.DataMessage.Reaction.newBuilder().setEmoji(emoji).setRemove(remove).
                        setTargetAuthorAci(origAuthorId.toServiceIdString()).setTargetSentTimestamp(timestamp).build();
        RecipientRecord groupOrUser
                = waveManager.getSqliteStorageBean().getRecipientData().findByKey(messageRecord.receiverKey());
        DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder().setReaction(reaction).
                setTimestamp(System.currentTimeMillis());
        if (groupOrUser.isGroup()) {
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(groupOrUser.key());
            builder.setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.getMasterKey().serialize())));
            LOG.log(Level.INFO, "send groupreactionmessage to group with key " + groupRecord.key() + ", and timestamp " + timestamp);
            // TODO Does this work? Do I have to specify the targetAuthor in non-sealed sender style?
            try {
                return sendSignalGroupMessage(builder.build(), groupRecord, 0);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                throw new IOException(t);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            LOG.log(Level.INFO, "send groupreactionmessage to user with aci " + userRecord.aci() + ", and timestamp " + timestamp);
            return sendSignalMessage(userRecord.getServiceId().get(), builder.build(), null);
        }
    }

    /**
     * Sends the canvas body, identifier and version to the channel's recipient, as a group message
     * or a direct one. The receiver applies it in processCanvasMessage. Group send errors are
     * wrapped in IOException.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        DataMessage.CanvasMessage.Builder builder = DataMessage.CanvasMessage.newBuilder();
        DataMessage.CanvasMessage canvasMessage = builder.setContent(canvasRecord.body()).setIdentifier(canvasRecord.identifier())
                .setVersion(canvasRecord.version()).build();
        DataMessage.Builder messageBuilder = DataMessage.newBuilder().setCanvasMessage(canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        RecipientRecord recipient = channelRecord.recipient();

        LOG.info("will send canvas msg to " + recipient + " with channelkey = " + channelKey);
        if (recipient.isGroup()) {
            GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder.build(), groupRecord, 0);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder.build(), null);
        }

    }

    /**
     * Sealed-sender access is built only when the recipient is not this account's own ACI, so
     * calls to our own devices go with empty access. Send errors are logged and not passed to the
     * caller.
     */
    public void sendCallMessage(UserRecord recipient, SignalServiceProtos.CallMessage message) {
        ServiceId serviceId = recipient.getServiceId().get();
        Optional<UnidentifiedAccessPair> uap = Optional.empty();
        if (!waveManager.getAccount().getUser().aci().toServiceIdString().equals(serviceId.toServiceIdString())) {
            try {
                uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(recipient.sealedSenderMode(), recipient.profileKey(), waveManager.getAccount().getUser().profileKey()));
                // TODO make message unidentified or not, based on preference
            } catch (InvalidCertificateException | InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        SignalServiceAddress ssa = new SignalServiceAddress(serviceId);
        LOG.info("Sending call message to " + ssa + " and uap = " + uap);
        try {
            sender.sendCallMessage(ssa, uap, message);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Copies start and length, then maps the style one to one. An unknown style throws
     * IllegalArgumentException. A mention adds its ACI; a range that is both styled and a mention
     * gets both fields.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder().setStart(orig.start()).setLength(orig.length());
        if (orig.isStyled()) {
            switch (orig.style()) {
                case BOLD:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                    break;
                case ITALIC:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                    break;
                case SPOILER:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                    break;
                case STRIKETHROUGH:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                    break;
                case MONOSPACE:
                    builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                    break;
                default:
                    throw new IllegalArgumentException("Unrecognized style");
            }
        }
        if (orig.isMention()) {
            builder.setMentionAci(orig.mentionAci());
        }
        return builder.build();
    }

    /**
     * The quote id is the quoted message's sent time and the author is its sender's service id.
     * The stored body ranges are converted with createBodyRange, so an unknown style there makes
     * this throw.
     */
    public SignalServiceProtos.DataMessage.Quote createQuote(MessageDbRecord quoteRecord) {

        UserKey senderKey = quoteRecord.senderKey();
        UserRecord senderRecord = userService.getUserByUserKey(senderKey);
        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();

        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br : quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return SignalServiceProtos.DataMessage.Quote.newBuilder().setId(id).setAuthorAci(author.toServiceIdString()).setText(text).addAllBodyRanges(bodyRanges).build();
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, DataMessage message, UserRecord sender, RecipientRecord realDestination) {
        // Delegates unchanged to the content processor.
        mcp.processDataMessage(envelope, message, sender, realDestination);
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, DataMessage dataMessage, UserRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
        // Same delegation with the timestamp of the message being edited.
        mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp);
    }

    public void processStickerPackOperationMessage(List<SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Sorts members by sealed-sender access: a non-null unidentified access puts the address and
     * that access in the registered lists, otherwise the address goes to the unregistered lists
     * with empty access. Keys with no stored user are skipped. A certificate or input error aborts
     * the whole group send as a RuntimeException.
     */
    private void dispatchUsers(Set<UserKey> userKeys,
            List<SignalServiceAddress> registered, List<SignalServiceAddress> unregistered,
            List<UnidentifiedAccess> registeredAccess, List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {
        for (UserKey userKey : userKeys) {
            LOG.finer("consider " + userKey);
            UserRecord user = userService.getUserByUserKey(userKey);
            if (user != null) {
                try {
                    SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
                    UnidentifiedAccess unia = UnidentifiedAccessUtil.
                            getUnidentifiedAccess(user.sealedSenderMode(), user.profileKey());
                    if (unia != null) {
                        LOG.fine("adding address " + userKey + " and unia = "+unia + " with ssm = "+user.sealedSenderMode());
                        registered.add(ssa);
                        registeredAccess.add(unia);
                    } else {
                        unregistered.add(ssa);
                        unregisteredAccess.add(Optional.empty());
                    }
                } catch (InvalidCertificateException | InvalidInputException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    // Registration
    private AccountRegistration accountRegistration;

    /**
     * Creates a new AccountRegistration on each call and starts registration with it;
     * confirmRegistrationCode uses the most recently created one.
     */
    public RegistrationResponse registerAccount(String number, String token,
            String transport, WaveStore aciStore) {

        accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean);
        return accountRegistration.registerAccount(number, token, transport, aciStore);
    }

    /**
     * Needs registerAccount to have run first, since it uses the AccountRegistration stored there.
     */
    public RegistrationResponse confirmRegistrationCode(String code) {
        return accountRegistration.submitCode(code);
    }
    
    /**
     * Asks the server to unlink this device by its id, then halts the clients so the reader
     * threads stop; an unlink error propagates before shutdown runs.
     */
    public void unlink() throws IOException  {
        int myDevice = aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
        shutdown(); // stop running pipes
    }
    
    /**
     * Waits via NetworkAPI for a transfer URL while reporting progress to updates. It then
     * downloads the encrypted backup to a temporary file and imports it with the ephemeral key and
     * ACI. Afterwards it rebuilds the network clients and pushes our own user to the client if
     * both exist. An IOException is reported through updates and rethrown unchecked.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, ServiceId.Aci aci) {
        try {
            String transferUrl = networkAPI.requestTransfer(updates);
            
            Path destination = Files.createTempFile("backup", ".bck");

            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            LOG.info("Stored encrypted backup at "+destination);
            
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            LOG.info("Backup imported, now restore messagepipes");
            // Now that the DB has been updated, recreate the network pipes
            createMessagePipes();
            // Looked up after the import so the client receives the user data as restored from the
            // backup.
            Optional<UserRecord> myUser = userService.getUserByServiceId(aci);
            LOG.info("My User = "+myUser);
            if (waveClient != null) {
                myUser.ifPresent(user -> {
                    waveClient.updateUser(user);
                });
                
            }
            
            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
            updates.accept("Transfer failed: " + ex.getMessage());
            throw new UncheckedIOException(ex);
        }

    }

    /**
     * Expects the file to hold a 16-byte IV, the ciphertext and a 32-byte trailing MAC. The MAC is
     * HMAC-SHA256 with a key derived from the ephemeral bytes and the ACI's backup id, taken over
     * everything before it, IV included. Example: a 1072-byte file gives a 1040-byte copy without
     * the MAC, whose first 16 bytes are the IV and whose remaining 1024 are 64 AES blocks. On a
     * match, it returns a gunzipping stream over the decrypted data; otherwise it throws
     * IllegalArgumentException.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, ServiceId.Aci aci)
            throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        File tmp = tmpPath.toFile();
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");

        // To verify HMAC, we read away the last 32 bytes.
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        raf.close();

        // To be able to decrypt we need to create a file without MAC
        File gzip = copyFileWithoutMac(tmp);
        
        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key " + backupKey);
        // Both the HMAC key and the AES key come from this one derived key object.
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        
        byte[] calcmac = getMacFromFile(gzip, mbk.getHmacKey());
        LOG.info("OLD: mac = "+Arrays.toString(mac));
        LOG.info("OLD: calcmac = "+Arrays.toString(calcmac));

        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            InputStream cis = getCipherInputStream(gzip, mbk.getAesKey());
            // GZIPInputStream reads the gzip header when it is built, so a wrong AES key or
            // corrupt data can fail here rather than on a later read.
            GZIPInputStream gis = new GZIPInputStream(cis);
            System.err.println("GIS = " + gis);
            return gis;
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }

    }

    /**
     * Writes everything but the last 32 bytes to a new temporary file in 4096-byte chunks, each
     * read capped by what remains. Example: 10000 bytes give 9968, read as 4096, 4096 and 1776. A
     * file shorter than 32 bytes gives a negative target size, so the loop never runs and the copy
     * is empty.
     */
    static File copyFileWithoutMac(File orig) throws IOException {

        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();
        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r"); FileOutputStream newFile = new FileOutputStream(answer)) {
            long origSize = macFile.length();
            long targetSize = origSize - 32;

            macFile.seek(0);

            byte[] buffer = new byte[4096];
            int read;

            for (long left = targetSize; left > 0 && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1; left -= read) {
                newFile.write(buffer, 0, read);
            }
        }
        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 in 4096-byte chunks and returns the 32-byte tag.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mackey, "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }


    /**
     * Pairs a MAC key with an AES key; as record components, the arrays are compared by reference
     * in equals, not by content.
     */
    public record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {

    }

    /**
     * Reads the first 16 bytes as the IV, leaving the file stream positioned just after them, so
     * the cipher stream decrypts only the bytes that follow. The returned stream owns the file
     * handle, and closing it closes the file.
     */
    public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {

        FileInputStream is = new FileInputStream(encfile);

        byte[] iv = new byte[16];
        int read = is.read(iv);
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = " + Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        return new CipherInputStream(is, cipher);
    }

    /**
     * Builds an AES/CBC/PKCS5 cipher in decrypt or encrypt mode. The key must have a valid AES
     * length and the IV 16 bytes. Every failure, including the declared checked ones, is caught
     * and rethrown as IllegalArgumentException, so those declared exceptions never leave this
     * method.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt)
            throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }

    }

}
