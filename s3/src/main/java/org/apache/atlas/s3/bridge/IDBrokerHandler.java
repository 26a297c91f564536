/*
 * Obtains temporary AWS S3 keys from IDBroker services for one file-system scheme and caches the
 * last set it parsed. The constructor reads comma-separated broker addresses from the given
 * core-site properties and builds one REST client for each. It throws when any address is set but
 * Kerberos is off. fetchAwsS3CredentialIfNeeded must succeed before the three key getters are
 * called, because they read the cached credentials directly. Each fetch sends a GET to the
 * configured path plus the credentials route and parses the Credentials and AssumedRoleUser parts
 * of the reply.
 */
package org.apache.atlas.s3.bridge;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.atlas.AtlasBaseClient;
import org.apache.atlas.AtlasException;
import org.apache.atlas.AtlasServiceException;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.s3.bridge.models.AssumedRoleUser;
import org.apache.atlas.s3.bridge.models.Credentials;
import org.apache.atlas.type.AtlasType;
import org.apache.atlas.utils.AuthenticationUtil;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches AWS S3 credentials from the IDBroker(s) that core-site.xml names under
 * fs.&lt;scheme&gt;.ext.cab.address, trying each in turn.
 */
public class IDBrokerHandler implements Serializable {
    private static final long   serialVersionUID = 1L;
    private static final Logger LOG              = LoggerFactory.getLogger(IDBrokerHandler.class);

    /**
     * The scheme is filled in, so scheme s3a reads fs.s3a.ext.cab.address; the path key below is
     * built the same way.
     */
    private static final String CONFIG_CAB_ADDRESS_FORMAT      = "fs.%s.ext.cab.address";
    private static final String CONFIG_CAB_ADDRESS_PATH_FORMAT = "fs.%s.ext.cab.path";
    private static final String API_CAB_CREDENTIALS_GLOBAL     = "/cab/api/v1/credentials";
    private static final char   CONFIG_PATH_SEPARATOR          = ',';

    private final Properties           coreSiteConfiguration;
    private final String               fileSystemScheme;
    /**
     * Filled once by the constructor in listed order. It stays empty when no address is
     * configured, and then every fetch ends in the exception after the loop.
     */
    private final List<IDBrokerClient> idBrokerClients = new LinkedList<>();

    /**
     * Shared by all brokers and kept across calls: the latest parsed reply replaces them, and
     * while they are unexpired a later fetch makes no request.
     */
    private Credentials     credentials;
    private AssumedRoleUser assumedRoleUser;

    public IDBrokerHandler(String fileSystemScheme, Properties coreSiteConfiguration) throws AtlasBaseException {
        this.fileSystemScheme      = fileSystemScheme;
        this.coreSiteConfiguration = coreSiteConfiguration;

        String idBrokerAddresses = getConfigCabAddress();
        if (StringUtils.isNotBlank(idBrokerAddresses)) {
            // Brokers are only used with Kerberos on, so a configured address without it stops
            // construction before any client is built.
            if (!AuthenticationUtil.isKerberosAuthenticationEnabled()) {
                throw new AtlasBaseException("No Kerberos authentication enabled");
            }

            try {
                // StringUtils.split drops empty tokens, so "a,,b" gives two clients, and each
                // address is trimmed of surrounding spaces.
                for (String eachIDBrokerAddress : StringUtils.split(idBrokerAddresses, CONFIG_PATH_SEPARATOR)) {
                    idBrokerClients.add(new IDBrokerClient(StringUtils.trim(eachIDBrokerAddress)));
                }
            } catch (Exception e) {
                throw new AtlasBaseException("Failed to initialize IdBroker Client", e);
            }
        }
    }

    /**
     * Tries brokers in list order and returns after the first valid credential; a still-valid
     * cached credential returns at once without a call.
     */
    public void fetchAwsS3CredentialIfNeeded() throws AtlasBaseException {
        // A broker is only reached after the previous one failed: a successful pass returns, and a
        // failure is logged before the loop moves on.
        for (IDBrokerClient idBrokerClient : idBrokerClients) {
            try {
                // With an unexpired cached credential no request is made; the first pass only
                // validates and returns.
                if (isCredentialExpired()) {
                    // The configured path is put before the credentials route, so /gateway/aws-cab
                    // gives /gateway/aws-cab/cab/api/v1/credentials, and only status 200 is
                    // accepted.
                    AtlasBaseClient.API api = new AtlasBaseClient.API(getConfigCabAddressPath() + API_CAB_CREDENTIALS_GLOBAL, HttpMethod.GET, Response.Status.OK);
                    ObjectNode reply = idBrokerClient.getCredentials(api);

                    // Each part of the reply is turned back into JSON text and parsed into its
                    // model. Both fields are overwritten even if validation then rejects them.
                    credentials     = AtlasType.fromJson(String.valueOf(reply.get("Credentials")), Credentials.class);
                    assumedRoleUser = AtlasType.fromJson(String.valueOf(reply.get("AssumedRoleUser")), AssumedRoleUser.class);

                    LOG.info("Successfully fetched AWS S3 credential of {} from IDBroker {}", assumedRoleUser != null ? assumedRoleUser.getArn() : null, idBrokerClient.getBaseURL());
                }

                // Runs for fresh and cached credentials alike. An expired result, or one missing
                // the access key or secret, throws into the catch, so the next broker is tried.
                validateAwsS3Credential();
                return;
            } catch (Exception e) {
                LOG.warn("Error occurred for IDBroker {} : {}", idBrokerClient.getBaseURL(), e.getMessage());
            }
        }

        // Reached when the list is empty or every broker failed; the cached fields keep whatever
        // the last reply set.
        throw new AtlasBaseException("Invalid AWS S3 Credential or Unable to fetch Credential from IDBroker(s)");
    }

    /**
     * Valid only after a successful fetch, since credentials stays null until a reply has been
     * parsed.
     */
    public String getAwsS3AccessKey() {
        return credentials.getAccessKeyId();
    }

    public String getAwsS3SecretKey() {
        return credentials.getSecretAccessKey();
    }

    public String getAwsS3SessionToken() {
        return credentials.getSessionToken();
    }

    public boolean isIDBrokerEnabled() {
        return StringUtils.isNotEmpty(getConfigCabAddress());
    }

    /**
     * Expiration is epoch milliseconds.
     */
    private boolean isCredentialExpired() {
        // Missing credentials or a missing expiration count as expired, so they are always
        // refetched. Example: expiration 1000 with the clock at 1001 is expired, but at exactly
        // 1000 it is not, because the test is strictly less than.
        return credentials == null || credentials.getExpiration() == null || credentials.getExpiration() < System.currentTimeMillis();
    }

    private String getConfigCabAddress() {
        return coreSiteConfiguration.getProperty(String.format(CONFIG_CAB_ADDRESS_FORMAT, fileSystemScheme));
    }

    private String getConfigCabAddressPath() {
        return coreSiteConfiguration.getProperty(String.format(CONFIG_CAB_ADDRESS_PATH_FORMAT, fileSystemScheme));
    }

    private void validateAwsS3Credential() throws AtlasBaseException {
        // The expiry check comes first, so null credentials are rejected before the key getters
        // are reached.
        if (isCredentialExpired() || StringUtils.isEmpty(credentials.getAccessKeyId()) || StringUtils.isEmpty(credentials.getSecretAccessKey())) {
            throw new AtlasBaseException("Invalid AWS S3 Credential from IDBroker");
        }
    }

    /**
     * Client for one IDBroker base URL.
     */
    private static class IDBrokerClient extends AtlasBaseClient {
        private final String baseURL;

        IDBrokerClient(String baseURL) throws AtlasException {
            super(baseURL);
            this.baseURL = baseURL;
        }

        /**
         * The credentials path has no placeholders, so the API is used as given.
         */
        @Override
        protected API formatPathParameters(API api, String... params) {
            return api;
        }

        String getBaseURL() {
            return baseURL;
        }

        ObjectNode getCredentials(API api) throws AtlasServiceException {
            // Sends no request body and returns the reply as a JSON tree, from which the caller
            // picks the two parts.
            return callAPI(api, ObjectNode.class, (Object) null);
        }
    }
}
