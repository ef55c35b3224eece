package com.tridium.web;

import com.tridium.util.Href2Ord;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Optional;

import javax.baja.io.HtmlWriter;
import javax.baja.nre.util.TextUtil;

/**
 * This is used by types of Themes which require that href links be 
 * transformed into mangled href links.  To do so, we write the 
 * content of the buffered reader out, 
 * the same way, except that hrefs are detected, and
 * the href is rewritten accordingly, by calling the abstract
 * method hrefToUri
 * 
 */
public abstract class SnoopHtmlWriter extends HtmlWriter
{

    protected SnoopHtmlWriter(Writer out)
    {
        super(out);
    }

    /**
     * Pipe the contents of the reader to the writer 
     */
    protected void pipe(Reader in)
    throws IOException
    {
        // Every char goes through write(int), so hrefs split across buffer boundaries are still
        // detected. The reader is not closed here.
        int bufSize = 4096;
        char[] buf = new char[bufSize];
        for(;;)
        {
            int n = in.read(buf, 0, bufSize);
            if (n < 0) break;
            write(buf, 0, n);
        }
        writeUnfinishedHref();
        flush();
    }

    /**
     * Converts a detected href into the uri to write, given the enclosing tag name if known.
     */
    protected abstract String hrefToUri(String href, Optional<String> tagName); 

    /**
     * Overridden so all text funnels through write(int) and is scanned.
     */
    public void print(String s)
    {
        write(s, 0, s.length());
    }

    public void write(char[] buf)
    {
        write(buf, 0, buf.length);
    }

    public void write(char[] buf, int off, int len)
    {
        for(int i=0; i<len; ++i) write(buf[i+off]);
    }

    public void write(String s)
    {
        write(s, 0, s.length());
    }

    public void write(String s, int off, int len)
    {
        for(int i=0; i<len; ++i) write(s.charAt(i+off));
    }

    /**
     * The window still holds the eight chars before c here, so the marker takes effect from the
     * char after it. Matching is case-insensitive because the window is lowercased, and
     * translation is never turned back on.
     */
    public void write(int c)
    {
        // once "@nosnoop" has been seen, translation is canceled for the rest of the content
        if (!cancelTranslation &&
            window0 == '@' && window1 == 'n' && window2 == 'o' && window3 == 's' &&
            window4 == 'n' && window5 == 'o' && window6 == 'o' && window7 == 'p')
        {
            cancelTranslation = true;
        }

        // if we are canceling translation, then everything else is a no op
        // except writing to 'out'
        if (!cancelTranslation)
        {
            // '<' and '>' are checked first, so a tag boundary resets element and quote state even
            // in the middle of a value.
            if (c == '<') enterElementTag();
            else if (c == '>') exitElementTag();
            else if (translateOnQuote && (c == '"' || c=='\'')) enterTranslation(c);
            else if (inTranslation)
            {
                if (c == translateClose) exitTranslation();
                else
                {
                    // Value chars are buffered, not written. The closing char falls through and is
                    // written after the rewritten uri, so the quotes around the value are kept.
                    hrefBuf.append((char)c);
                    return;
                }
            }

            // shift the window and add the lowercased incoming char
            window0 = window1;
            window1 = window2;
            window2 = window3;
            window3 = window4;
            window4 = window5;
            window5 = window6;
            window6 = window7;
            window7 = TextUtil.toLowerCase((char)c);

            // Outside a tag only url( is recognised. Inside one, src and href match anywhere in
            // the tag text, so data-src also triggers. Only a quote that follows, past '=' and
            // whitespace, starts translation, so unquoted values pass unchanged.
            if (inElement)
            {
                // if we are currently inside a tag name (e.g. body, a, table, div, etc.)
                if (inTagName)
                {
                    // The tag name collects lowercased chars after '<' until whitespace follows a
                    // non-empty buffer; for example, <IMG src gives img.
                    boolean isWhiteSpace = isWhiteSpace(window7);

                    // if we see some whitespace and we already have received some non-whitespace
                    // it's safe to assume we are past the tag name
                    if (isWhiteSpace && tagBuf.length() > 0) inTagName = false;
                    // if leading non-whitespace is the first char we receive,
                    // append the char to our tag name buffer
                    else if (tagBuf.length() != 0 || window7 != '<') tagBuf.append((char)window7);
                }
                // if not in tag name, this is where we do our tag specific checking
                // for which we want to translate
                else
                {
                    // translate the values of src and href attributes
                    if (window5 == 's' && window6 == 'r' && window7 == 'c') translateOnQuote = true;
                    else if (window4 == 'h' && window5 == 'r' && window6 == 'e' && window7 == 'f') translateOnQuote = true;
                    // the first char of an unquoted value ends the wait for the quote
                    else if (c != '=' && !isWhiteSpace(c) && (window6 == '=' || isWhiteSpace(window6))) translateOnQuote = false;
                }
            }
            // support for background='url()'
            if (window3 == 'u' && window4 == 'r' && window5 == 'l' && window6 == '(')
            {
                // url declarations that start with leading single or double
                // quotes are treated normally as regular href attributes...
                // (check for url('file) or url("file)
                if (window7 == '"' || window7 == '\'') enterTranslation(window7);
                // url declarations without leading quote chars end at the
                // close paren (check for url(file))
                else
                {
                    // Unquoted url( values end at ')'. Here c is already the first char of the
                    // value, so it is buffered rather than written.
                    enterTranslation(')');
                    hrefBuf.append((char)c);
                    return;
                }
            }

        }
        // write(int) cannot throw IOException, so failures are recorded with setError instead.
        try { out.write(c); }
        catch(IOException e) { setError(); }
    }

    private void enterElementTag()
    {
        inElement = true;
        inTagName = true;
        writeUnfinishedHref();
        translateOnQuote = false;
        tagBuf.setLength(0);
    }

    private void exitElementTag()
    {
        inElement = false;
        inTagName = false;
        writeUnfinishedHref();
        translateOnQuote = false;
    }

    private void enterTranslation(int close)
    {
        inTranslation = true;
        translateOnQuote = false;
        translateClose = close;
        hrefBuf.setLength(0);
    }

    private void exitTranslation()
    {
        inTranslation = false;
        // Clearing the window keeps chars before the value from joining chars after it into a
        // marker.
        window0 = window1 = window2 = window3 =
        window4 = window5 = window6 = window7 = 0;

        // This is empty when no tag name was seen, e.g. for a url( in text outside any tag.
        Optional<String> tag = tagBuf.length() > 0 ?
          Optional.of(tagBuf.toString()) :
          Optional.empty();

        String href = hrefBuf.toString();
        // The result replaces the value in the output; a null return would throw here.
        String uri = hrefToUri(href, tag);
        try
        {
            for(int i=0, len=uri.length(); i<len; ++i)
                out.write(uri.charAt(i));
        }
        catch(IOException e) { setError(); }
    }

    /**
     * A value cut short by a tag boundary or the end of the input is written as it was buffered.
     */
    private void writeUnfinishedHref()
    {
        if (!inTranslation) return;
        inTranslation = false;
        try { out.write(hrefBuf.toString()); }
        catch(IOException e) { setError(); }
    }

    private static boolean isWhiteSpace(int c)
    {
        return c == ' ' || c == '\t' || c == '\n' ||
               c == '\r' || c == '\f';
    }

    /**
     * window7 is the newest char, lowercased; 0 marks an empty slot.
     */
    private int       window0, window1, window2, window3,
                      window4, window5, window6, window7;
    private boolean   inElement;
    private boolean   inTagName;
    private boolean   translateOnQuote;
    private boolean   inTranslation;
    private boolean   cancelTranslation;
    private int       translateClose;
    private final StringBuilder hrefBuf = new StringBuilder();
    private final StringBuilder tagBuf  = new StringBuilder();

    protected Href2Ord href2Ord;
}
