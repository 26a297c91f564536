/*
 * Builds and holds one process-wide set of Azure Blob and Queue service clients, keyed by storage
 * account name, from an extractor context. initialize creates a blob and a queue client for each
 * allowed account name and for the configured account name, then sets the ready flag. Both getters
 * refuse to serve until that flag is set. reinitialize clears the flag and rebuilds every client
 * from the context kept by the earlier initialize call. Each client gets its own Netty HTTP client
 * and credentials from ADLSCredentialsProvider.
 */
package org.apache.atlas.adls.extractors;

import com.azure.core.http.HttpClient;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.storage.blob.BlobServiceClient;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.queue.QueueServiceClient;
import com.azure.storage.queue.QueueServiceClientBuilder;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADLSClient implements AzureClient {
    private static final Logger        LOG                       = LoggerFactory.getLogger(ADLSClient.class);
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static final ADLSClient    INSTANCE                  = new ADLSClient();
    /**
     * Set only at the end of initialize, after both maps are filled; both getters check it before
     * reading the maps.
     */
    private final        AtomicBoolean isInitialized             = new AtomicBoolean(false);
    /**
     * Keyed by account name; building a client for a name that is already present replaces the old
     * entry.
     */
    private final        HashMap<String, BlobServiceClient> blobServiceClients  = new HashMap<>();
    private final        HashMap<String, QueueServiceClient> queueServiceClients = new HashMap<>();
    private              ADLSExtractorContext               extractorContext;
    public static ADLSClient getInstance() {
        return INSTANCE;
    }

    @Override
    public void initialize(ADLSExtractorContext extractorContext) throws AtlasBaseException {
        // While the flag is set a second call does nothing, even with a different context, so
        // reinitialize is the way to rebuild.
        if (!isInitialized.get()) {
            if(extractorContext == null) {
                throw new AtlasBaseException("Invalid extractor context");
            }

            // Stored before any client is built because both createAndPersist methods read it for
            // endpoints and credentials.
            this.extractorContext = extractorContext;
                for(String accountName: extractorContext.getAllowableAccountNames()) {
                    createAndPersistBlobServiceClient(accountName);
                    createAndPersistQueueServiceClient(accountName);
                }

                // The configured account is added only if the allow list did not already produce
                // clients for it, so a name in both is built once.
                String azureAccountName = extractorContext.getAzureAccountNameConfig();
                if (StringUtils.isNotBlank(azureAccountName)) {
                    if (!blobServiceClients.containsKey(azureAccountName)) {
                        createAndPersistBlobServiceClient(azureAccountName);
                    }
                    if (!queueServiceClients.containsKey(azureAccountName)) {
                        createAndPersistQueueServiceClient(azureAccountName);
                    }
                }

                isInitialized.set(true);
        }
    }

    @Override
    public void reinitialize() throws AtlasBaseException {
        LOG.info("Reconnecting to Azure Data Lake Storage");
        // Clearing the flag makes initialize rebuild; if initialize never succeeded the stored
        // context is null and this throws "Invalid extractor context".
        isInitialized.set(false);
        initialize(this.extractorContext);
    }

    /**
     * Returns null for an account name that no client was built for, so callers must check the
     * result.
     */
    public BlobServiceClient getBlobServiceClient(String accountName) throws AtlasBaseException {
        if(isInitialized.get()) {
            return blobServiceClients.get(accountName);
        } else {
            throw new AtlasBaseException("Azure Data Lake Storage client is not initialized");
        }
    }

    public QueueServiceClient getQueueServiceClient(String accountName) throws AtlasBaseException {
        if(isInitialized.get()) {
            return queueServiceClients.get(accountName);
        } else {
            throw new AtlasBaseException("Azure Data Lake Storage client is not initialized");
        }
    }

    private ADLSClient() {

    }

    private void createAndPersistBlobServiceClient(String accountName) {
        String endpoint = String.format(Constants.BLOB_SERVICE_URL_ENDPOINT_FORMAT, accountName);
        HttpClient client = new NettyAsyncHttpClientBuilder().build();
        BlobServiceClientBuilder blobServiceClientBuilder = new BlobServiceClientBuilder().endpoint(endpoint).httpClient(client);
        // If the credential cannot be created the provider only logs it, and the client is still
        // built and stored.
        new ADLSCredentialsProvider(extractorContext).setCredential(blobServiceClientBuilder);
        blobServiceClients.put(accountName, blobServiceClientBuilder.buildClient());
    }

    private void createAndPersistQueueServiceClient(String accountName) {
        String endpoint = String.format(Constants.QUEUE_SERVICE_URL_ENDPOINT_FORMAT, accountName);
        HttpClient client = new NettyAsyncHttpClientBuilder().build();
        QueueServiceClientBuilder queueServiceClientBuilder = new QueueServiceClientBuilder().endpoint(endpoint).httpClient(client);
        new ADLSCredentialsProvider(extractorContext).setCredential(queueServiceClientBuilder);
        queueServiceClients.put(accountName, queueServiceClientBuilder.buildClient());
    }
}
