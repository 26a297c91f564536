/*
 * Fetches an Azure credential from an IDBroker over the Atlas base client. getADLSCredential
 * resolves the given API to a web resource, calls it with no request body, and reads the reply as
 * a JSON object. That object is then mapped to an IDBrokerAzureCredential.
 */
package org.apache.atlas.adls.bridge;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.jersey.api.client.WebResource;

import java.io.Serializable;

import org.apache.atlas.AtlasBaseClient;
import org.apache.atlas.AtlasException;
import org.apache.atlas.adls.bridge.models.IDBrokerAzureCredential;
import org.apache.atlas.exception.AtlasBaseException;
import org.apache.atlas.type.AtlasType;

/**
 * Client for one IDBroker base URL, used to fetch Azure credentials.
 */
public class AtlasIDBrokerClient extends AtlasBaseClient implements Serializable{
	private static final long serialVersionUID = 1L;

    public AtlasIDBrokerClient(String ... baseUrls) throws AtlasException {
    	super(baseUrls);
    }
    
    public WebResource getResource() {
    	return service;
    }
    
    @Override
    protected API formatPathParameters(final API api, final String... params) {
        // Fills the path template from the parameters and keeps the method and expected status;
        // for example, "/a/%s" with "x" gives "/a/x".
        return new API(String.format(api.getPath(), (Object[]) params), api.getMethod(), api.getExpectedStatus());
    }
    
    /**
     * Any failure, including a network error or bad JSON, is wrapped with the same message, and
     * the cause is kept.
     */
    public IDBrokerAzureCredential getADLSCredential(API getADLSCredentialAPI)throws AtlasBaseException{
    	try {
    		
    		WebResource resource = getResource(getADLSCredentialAPI);
    		// The null body fits the GET this client is handed; the response is read as generic
    		// JSON before mapping.
    		ObjectNode objectNode = callAPIWithResource(getADLSCredentialAPI, resource, null, ObjectNode.class );
    		IDBrokerAzureCredential azureCredential = AtlasType.fromJson(objectNode.toString(), IDBrokerAzureCredential.class);
    		// A null mapping result is rejected here, so callers never receive null.
    		if(azureCredential == null) {
    			throw new AtlasBaseException("Empty response from IDBroker for Azure Data Lake Storage Credential.");
    		}
    		
			return azureCredential;
    		
    	}catch(Exception e) {
    		throw new AtlasBaseException("Empty response from IDBroker for Azure Data Lake Storage Credential.", e);
    	}
    }
    
}
