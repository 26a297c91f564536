/*
 * Posts an export request to Atlas's admin export and writes the zip body to a file. The path
 * climbs out of the v2 base path, and send's URI normalization resolves it, so with the default
 * base it reaches /api/atlas/admin/export.
 */
package org.apache.atlas.client.api;

import java.io.File;
import java.util.ArrayList;

import org.apache.atlas.model.impexp.AtlasExportRequest;
import org.apache.bdsp.client.ApiClient;
import org.apache.bdsp.client.ApiException;

/**
 * Atlas's admin export (api/atlas/admin/export): the exported zip is written to a file.
 */
public class ExportApi {
    private final ApiClient apiClient;

    public ExportApi(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    public void exportData(AtlasExportRequest request, String exportFile) throws ApiException {
        apiClient.download("POST", "/../admin/export", new ArrayList<>(), request, new File(exportFile));
    }
}
