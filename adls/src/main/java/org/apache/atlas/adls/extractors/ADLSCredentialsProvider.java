/*
 * Sets the credential on Azure Blob and Queue service builders from the extractor context. A
 * non-empty access token in the context is used as a fixed bearer token with the context's expiry
 * time; otherwise a shared key is built from the configured account name and key. The token
 * credential returns that same token for every request and never renews it. An AtlasBaseException
 * raised while building the credential is logged and swallowed, leaving the builder without a
 * credential.
 */
package org.apache.atlas.adls.extractors;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.storage.blob.BlobServiceClientBuilder;
import com.azure.storage.common.StorageSharedKeyCredential;
import com.azure.storage.queue.QueueServiceClientBuilder;

import org.apache.atlas.exception.AtlasBaseException;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class ADLSCredentialsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ADLSCredentialsProvider.class);

    private final ADLSExtractorContext extractorContext;

    public ADLSCredentialsProvider(ADLSExtractorContext extractorContext) {
        this.extractorContext = extractorContext;
    }

    public void setCredential(BlobServiceClientBuilder blobServiceClientBuilder) {
        try {
            // isNotEmpty treats any non-null, non-empty token as present, including one made only
            // of spaces.
            if (StringUtils.isNotEmpty(extractorContext.getADLSAccessToken())) {
                AccessToken accessToken = getAccessTokenForAzure();
                // The lambda ignores the request's scopes and emits the same token each time it is
                // asked.
                blobServiceClientBuilder.credential((TokenCredential) request -> Mono.just(accessToken));
            } else {
                // The shared key always uses the configured account name and key, whatever account
                // the builder's endpoint targets.
                StorageSharedKeyCredential credential = getStorageSharedKeyCredentialForAzure();
                blobServiceClientBuilder.credential(credential);
            }
        } catch (AtlasBaseException e) {
            LOG.error("Error occurred while creating Azure Data Lake Storage Credential for Blob Service Client", e);
        }
    }

    public void setCredential(QueueServiceClientBuilder queueServiceClientBuilder) {
        try {
            if (StringUtils.isNotEmpty(extractorContext.getADLSAccessToken())) {
                AccessToken accessToken = getAccessTokenForAzure();
                queueServiceClientBuilder.credential((TokenCredential) request -> Mono.just(accessToken));
            } else {
                StorageSharedKeyCredential credential = getStorageSharedKeyCredentialForAzure();
                queueServiceClientBuilder.credential(credential);
            }
        } catch (AtlasBaseException e) {
            LOG.error("Error occurred while creating Azure Data Lake Storage Credential for Queue Service Client", e);
        }
    }

    /**
     * The token value and its expiry both come from the context; the expiry getter is the call
     * here that can throw AtlasBaseException.
     */
    private AccessToken getAccessTokenForAzure() throws AtlasBaseException {
        return new AccessToken(extractorContext.getADLSAccessToken(), extractorContext.getADLSAccessTokenExpireAt());
    }

    private StorageSharedKeyCredential getStorageSharedKeyCredentialForAzure() {
        return new StorageSharedKeyCredential(extractorContext.getAzureAccountNameConfig(), extractorContext.getAzureAccountKeyConfig());
    }

}
