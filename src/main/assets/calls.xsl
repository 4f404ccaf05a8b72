<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a call log backup (root calls, call elements) as a table in a browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/calls">
    <html>
      <head>
        <title>Call logs</title>
        <style>table { border-collapse: collapse } th, td { border: 1px solid #999; padding: 4px }</style>
      </head>
      <body>
        <h2>Calls: <xsl:value-of select="@count"/></h2>
        <table>
          <tr><th>Type</th><th>Number</th><th>Contact</th><th>Date</th><th>Duration (s)</th></tr>
          <xsl:for-each select="call">
            <tr>
              <td>
                <xsl:choose>
                  <xsl:when test="@type = 1">Incoming</xsl:when>
                  <xsl:when test="@type = 2">Outgoing</xsl:when>
                  <xsl:when test="@type = 3">Missed</xsl:when>
                  <xsl:otherwise><xsl:value-of select="@type"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td>
                <xsl:choose>
                  <xsl:when test="@number = -1">Unknown</xsl:when>
                  <xsl:when test="@number = -2">Private</xsl:when>
                  <xsl:when test="@number = -3">Payphone</xsl:when>
                  <xsl:otherwise><xsl:value-of select="@number"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@contact_name"/></td>
              <td>
                <xsl:choose>
                  <xsl:when test="@readable_date"><xsl:value-of select="@readable_date"/></xsl:when>
                  <xsl:otherwise><xsl:value-of select="@date"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@duration"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
