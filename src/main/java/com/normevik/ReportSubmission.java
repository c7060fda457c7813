package com.normevik;

import java.util.List;

/**
 * What a form submission adds on top of a {@link ReportRequest}: the kind the
 * player picked, their own description (20–1500 chars) and optional https evidence links.
 */
record ReportSubmission(ReportKind kind, String description, List<String> links) {
}
