package com.normevik;

import java.util.List;

/**
 * Snapshot of one report, holding plain values only (no Bukkit objects).
 */
record ReportRequest(
        String reporterUuid,
        String reporterName,
        String targetName,
        String targetUuid,
        String location,
        List<ReportEvidenceBuffer.Line> evidence
) {
}
