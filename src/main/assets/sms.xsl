<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a message backup (root smses: sms and mms elements, and call elements when the file
     also holds call logs) as a table in a browser. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/smses">
    <html>
      <head>
        <title>Messages</title>
        <style>table { border-collapse: collapse } th, td { border: 1px solid #999; padding: 4px; vertical-align: top } td.text { white-space: pre-wrap }</style>
      </head>
      <body>
        <h2>Messages: <xsl:value-of select="@count"/></h2>
        <table>
          <tr><th>Type</th><th>Number</th><th>Contact</th><th>Date</th><th>Message</th></tr>
          <xsl:for-each select="sms|mms">
            <tr>
              <td>
                <xsl:variable name="box">
                  <xsl:choose>
                    <xsl:when test="self::mms"><xsl:value-of select="@msg_box"/></xsl:when>
                    <xsl:otherwise><xsl:value-of select="@type"/></xsl:otherwise>
                  </xsl:choose>
                </xsl:variable>
                <xsl:choose>
                  <xsl:when test="$box = 1">Received</xsl:when>
                  <xsl:when test="$box = 2">Sent</xsl:when>
                  <xsl:when test="$box = 3">Draft</xsl:when>
                  <xsl:when test="$box = 4">Outbox</xsl:when>
                  <xsl:when test="$box = 5">Failed</xsl:when>
                  <xsl:when test="$box = 6">Queued</xsl:when>
                  <xsl:otherwise><xsl:value-of select="$box"/></xsl:otherwise>
                </xsl:choose>
              </td>
              <td><xsl:value-of select="@address"/></td>
              <td><xsl:value-of select="@contact_name"/></td>
              <td><xsl:call-template name="date"/></td>
              <td class="text">
                <xsl:value-of select="@body"/>
                <xsl:for-each select="parts/part">
                  <xsl:choose>
                    <xsl:when test="@ct = 'application/smil'"/>
                    <xsl:when test="@ct = 'text/plain'"><xsl:value-of select="@text"/></xsl:when>
                    <xsl:when test="starts-with(@ct, 'image/') and @data"><img src="data:{@ct};base64,{@data}" style="max-width: 240px"/></xsl:when>
                    <xsl:otherwise>[<xsl:value-of select="@ct"/>]</xsl:otherwise>
                  </xsl:choose>
                </xsl:for-each>
              </td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="call">
          <h2>Calls: <xsl:value-of select="@calls"/></h2>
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
                <td><xsl:value-of select="@number"/></td>
                <td><xsl:value-of select="@contact_name"/></td>
                <td><xsl:call-template name="date"/></td>
                <td><xsl:value-of select="@duration"/></td>
              </tr>
            </xsl:for-each>
          </table>
        </xsl:if>
      </body>
    </html>
  </xsl:template>
  <!-- The readable date is there only when the backup was made with it; else the raw date. -->
  <xsl:template name="date">
    <xsl:choose>
      <xsl:when test="@readable_date"><xsl:value-of select="@readable_date"/></xsl:when>
      <xsl:otherwise><xsl:value-of select="@date"/></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
