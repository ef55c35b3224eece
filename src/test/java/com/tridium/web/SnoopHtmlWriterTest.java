/*
 * Pipes strings through WebSnoopHtmlWriter as UTF-8 bytes and compares the rewritten text. The
 * tests cover which ord hrefs are rewritten, the @NoSnoop marker, and a tag lying after a long run
 * of padding.
 */
package com.tridium.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SnoopHtmlWriterTest
{
  @Test
  void srcHrefAndUnquotedUrlAreRewrittenOtherHrefsKept() throws Exception
  {
    // Quoted src and href values and an unquoted CSS url() are rewritten. The relative href c.html
    // matches neither prefix and is kept as is.
    assertEquals("<img src='/module/m/a.png'><a href=\"/file/b.html\">b</a><a href='c.html'>c</a>b{background:url(/module/m/c.png)}",
      snoop("<img src='module://m/a.png'><a href=\"file:^b.html\">b</a><a href='c.html'>c</a>b{background:url(module://m/c.png)}"));
    // An unquoted src attribute and an alt value are both left alone, even though they start with
    // file:^.
    assertEquals("<img src=file:^a.png alt='file:^b.png'>", snoop("<img src=file:^a.png alt='file:^b.png'>"));
  }

  @Test
  void nothingIsRewrittenAfterNoSnoop() throws Exception
  {
    // Only the href before @NoSnoop is rewritten; every href after the marker is written as it
    // came in.
    assertEquals("<a href='/module/m/a'>@NoSnoop<a href='module://m/b'>",
      snoop("<a href='module://m/a'>@NoSnoop<a href='module://m/b'>"));
  }

  @Test
  void hrefSplitAcrossTheBufferIsRewritten() throws Exception
  {
    // The 4090 characters of padding push the tag far into the input, so that the href falls
    // across a buffer boundary of the reader, as the test name says.
    String padding = " ".repeat(4090);
    assertEquals(padding + "<a href='/module/m/a.png'>", snoop(padding + "<a href='module://m/a.png'>"));
  }

  private static String snoop(String text) throws Exception
  {
    StringWriter out = new StringWriter();
    // The target and request are passed as null, since the shown pipe method does not use them.
    WebSnoopHtmlWriter.pipe(null, null, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), out);
    return out.toString();
  }
}
