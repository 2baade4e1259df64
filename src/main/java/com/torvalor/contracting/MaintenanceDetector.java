/*
 * Decides from raw HTML whether a page is the maintenance page. It first searches the lowercased
 * body for the card class or attribute, then checks the first title element for either title
 * keyword.
 */
package com.torvalor.contracting;

import java.util.Locale;

/**
 * Pure detection of the site maintenance page: the maintenance card markup
 * ({@code mnt-card} / {@code data-maintenance}) or a maintenance title.
 */
public final class MaintenanceDetector {

    private MaintenanceDetector() {}

    /** Strongest signal: the dedicated maintenance markup is present. */
    private static final String CARD_CLASS = "mnt-card";
    private static final String CARD_ATTR = "data-maintenance";

    /** Arabic word "صيانة" (maintenance) inside the document title. */
    private static final String TITLE_AR = "\u0635\u064a\u0627\u0646\u0629";
    private static final String TITLE_EN = "maintenance";

    /**
     * True when the given HTML body indicates the site is under maintenance.
     * Checks the maintenance card markup first, then the document title.
     */
    public static boolean isMaintenanceBody(String html) {
        // Null or empty input counts as a normal page.
        if (html == null || html.isEmpty()) return false;
        String lower = html.toLowerCase(Locale.ROOT);

        if (lower.contains(CARD_CLASS) || lower.contains(CARD_ATTR)) {
            return true;
        }

        // The original-case html is passed so the title keeps its case for the non-English match,
        // while lower locates the tags regardless of case.
        String title = extractTitle(html, lower);
        if (title != null) {
            if (title.contains(TITLE_AR)) return true;
            if (title.toLowerCase(Locale.ROOT).contains(TITLE_EN)) return true;
        }
        return false;
    }

    private static String extractTitle(String html, String lower) {
        int start = lower.indexOf("<title");
        if (start < 0) return null;
        int gt = html.indexOf('>', start);
        if (gt < 0) return null;
        int end = lower.indexOf("</title>", start);
        // Rejects a closing tag placed before the opening tag ends. For example, "<title>Site
        // maintenance</title>" gives gt 6 and end 23 and returns "Site maintenance".
        if (end < 0 || end <= gt) return null;
        return html.substring(gt + 1, end);
    }
}
