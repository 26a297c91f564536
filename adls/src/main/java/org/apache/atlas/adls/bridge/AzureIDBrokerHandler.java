/*
 * Obtains and caches an Azure access token from one or more IDBroker endpoints read from core-site
 * style properties. The constructor reads a comma-separated address list, requires Kerberos when
 * any address is set, and builds one client per address. fetchADLSCredentialIfNeeded must run
 * before the token getters. It walks the clients in list order, reuses the cached credential while
 * it is unexpired, and otherwise asks the current client for a new one. It stops at the first
 * client that leaves a valid credential.
 */
package org.apache.atlas.adls.bridge;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.Response;

import org.apache.atlas.AtlasBaseClient;
import org.apache.atlas.adls.bridge.models.IDBrokerAzureCredential;
import org.apache.atlas.adls.extractors.Constants;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.utils.AuthenticationUtil;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches ADLS credentials from the configured IDBroker(s), trying each in turn.
 *
 */

public class AzureIDBrokerHandler implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(AzureIDBrokerHandler.class);

    /**
     * Both keys embed the file system scheme, giving fs.<scheme>.ext.cab.address and
     * fs.<scheme>.ext.cab.path.
     */
    private static final String CONFIG_CAB_ADDRESS_FORMAT = "fs.%s.ext.cab.address";
    private static final String CONFIG_CAB_ADDRESS_PATH_FORMAT = "fs.%s.ext.cab.path";

    private static final String API_CAB_CREDENTIALS_GLOBAL = "/cab/api/v1/credentials";

    private static final char CONFIG_PATH_SEPARATOR = ',';

    private final Properties coreSiteConfiguration;
    private final String fileSystemScheme;
    private List<AtlasIDBrokerClient> idBrokerClients = new LinkedList<>();

    private IDBrokerAzureCredential azureCredential;

    public AzureIDBrokerHandler(Properties coreSiteConfiguration) throws AtlasBaseException {
        this.fileSystemScheme  = Constants.FILE_SYSTEM_SCHEME_FOR_ID_BROKER;
        this.coreSiteConfiguration = coreSiteConfiguration;

        String idBrokerAddresses = getConfigCabAddress();
        // With no address configured, no clients are built and no Kerberos check runs, so a later
        // fetch finds an empty list and throws.
        if (StringUtils.isNotBlank(idBrokerAddresses)) {
            if (!AuthenticationUtil.isKerberosAuthenticationEnabled()) {
                throw new AtlasBaseException("No Kerberos authentication enabled");
            }

            try {
                // Adjacent commas yield no empty token, and trimming turns "a , b" into clients
                // for "a" and "b"; a failure in any client constructor aborts the whole handler.
                for (String eachIDBrokerAddress : StringUtils.split(idBrokerAddresses, CONFIG_PATH_SEPARATOR)) {
                	eachIDBrokerAddress = StringUtils.trim(eachIDBrokerAddress);
                	idBrokerClients.add(new AtlasIDBrokerClient(eachIDBrokerAddress));
                }
            } catch (Exception e) {
                throw new AtlasBaseException("Failed to initialize IdBroker Client", e);
            }
        }
    }

    public void fetchADLSCredentialIfNeeded() throws AtlasBaseException {
        for (AtlasIDBrokerClient idBrokerClient : idBrokerClients) {
            try {
                // Checked for each client, so an unexpired cached credential is validated on the
                // first pass and returned without any request.
                if (isCredentialExpired()) {
                    AtlasBaseClient.API getADLSCredentialAPI = new AtlasBaseClient.API(getConfigCabAddressPath() + API_CAB_CREDENTIALS_GLOBAL, HttpMethod.GET, Response.Status.OK);
                    azureCredential = idBrokerClient.getADLSCredential(getADLSCredentialAPI);

                    LOG.info("Successfully fetched Azure credential from IDBroker {}", idBrokerClient.getResource().getURI().toString());
                }

                validateADLSCredential();
                return;
            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Error occurred for IDBroker {}", idBrokerClient.getResource().getURI().toString(), e);
                } else {
                    LOG.warn("Error occurred for IDBroker {} : {}", idBrokerClient.getResource().getURI().toString(), e.getMessage());
                }
            }
        }

        // Reached when every client failed or the client list is empty.
        throw new AtlasBaseException("Invalid Azure Credential or Unable to fetch Credential from IDBroker(s)");
    }
    
    /**
     * Requires a prior successful fetchADLSCredentialIfNeeded; the credential field is null until
     * then.
     */
    public String getADLSAccessToken() {
    	return azureCredential.getAccess_token();
    }
    
    /**
     * expires_on is in epoch seconds; for example, 3600 becomes an OffsetDateTime one hour after
     * the Unix epoch, with offset UTC.
     */
    public OffsetDateTime getADLSAccessTokenExpiresAt() {
    	return OffsetDateTime.of(LocalDateTime.ofEpochSecond(azureCredential.getExpires_on(), 0, ZoneOffset.UTC), ZoneOffset.UTC);
    }

    public boolean isIDBrokerEnabled() {
        return StringUtils.isNotEmpty(getConfigCabAddress());
    }

    /**
     * A credential counts as expired when none has been fetched yet or when expires_on is strictly
     * before now in whole seconds: with expires_on 1000 and a clock of 1000999 ms, 1000 < 1000 is
     * false, so it is still treated as valid.
     */
    private boolean isCredentialExpired() {
    	return azureCredential == null || azureCredential.getExpires_on() < (System.currentTimeMillis()/1000);
    }

    private String getConfigCabAddress() {
        String configParameter = String.format(CONFIG_CAB_ADDRESS_FORMAT, fileSystemScheme);
        return coreSiteConfiguration.getProperty(configParameter);
    }

    private String getConfigCabAddressPath() {
        String configParameter = String.format(CONFIG_CAB_ADDRESS_PATH_FORMAT, fileSystemScheme);
        return coreSiteConfiguration.getProperty(configParameter);
    }
    

    private void validateADLSCredential() throws AtlasBaseException {
        if (isCredentialExpired() || (StringUtils.isEmpty(azureCredential.getAccess_token()))) {
            throw new AtlasBaseException("Invalid Azure Data Lake Storage Credential from IDBroker");
        }
    }
}
