package org.gradle.xdl.ecosystem.common;

import org.gradle.api.file.DirectoryProperty;

/**
 * Locations of the HTML and JUnit XML test reports, as configurable directories.
 */
public interface TestReports {
    /**
     * Directory for the HTML test report.
     */
    DirectoryProperty getHtmlReportDir();

    /**
     * Directory for the JUnit XML test report.
     */
    DirectoryProperty getJunitXmlReportDir();
}
