/*
 * Sends form-encoded or JSON requests to a voicemail web backend over HTTP or HTTPS and returns
 * the response bodies as strings or parsed XML documents. get and getString first make sure the
 * cached account AE holds a live session via createSession, build the query with makeparms, and
 * pass the host-relative path to simpleStringRequest. simpleStringRequest picks one of four
 * transport methods from AppConfig.Protocol and from whether a raw body is given. Each request
 * records its status in HTTPRC, and the public flag fields are read on every call, so set them
 * before calling. Most failures are logged and come back as null or an empty string instead of
 * thrown exceptions.
 */
package com.prisaza.voicemailplus;

import com.prisaza.util.UtilGenie;
import com.prisaza.voicemailplus.persistence.FileVMStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fields mix flags set by the caller with results of the most recent request (HTTPRC, CONTENTTYPE,
 * rawdata), which each request overwrites.
 */
public final class MiddleComm {
  /**
   * Account cached on this instance; createSession looks it up only while it is null, so later
   * calls skip the lookup even with a different numb and pw, though those still go into any new
   * session request.
   */
  AccountEntry AE ;
  /**
   * Status of the last request: reset to 0 before session and document requests, set to -1 by the
   * raw-body methods, and left at that value when the connection fails before a response arrives.
   */
  public int    HTTPRC;
  /**
   * Content-Type of the last 200 response with a nonzero length, set only by httpRequest and
   * httpsRequest.
   */
  public String CONTENTTYPE="";
  /**
   * Bytes of the last body read by httpRequest or httpsRequest; it is stored before the length
   * check, so it also holds bodies whose string result was then discarded as null.
   */
  public byte[] rawdata;
  /**
   * When true, the form-encoded methods accept any Content-Type; otherwise the type must contain
   * text/html, application/xml or text/xml.
   */
  public boolean ALLOWANY;
  /**
   * Replaces AppConfig.URL in get and getString; like that value it carries no scheme, because
   * simpleStringRequest prepends AppConfig.Protocol and ://.
   */
  public String  OVERRIDEHOST;
  /**
   * Skips session creation, the session parameter in makeparms and the session error check in get,
   * so numb and pw may then be null.
   */
  public boolean NOSESSION;
  /**
   * Makes createSession discard a cached session even before SessionExpire.
   */
  public boolean FORCENEWSESSION;
  /**
   * When true, get and getString use url as the whole path instead of putting /php/ in front of
   * it.
   */
  public boolean NOPHP;
  /**
   * Hides request parameters in the logs and, in httpsRequest, the response body, so that only its
   * length is logged.
   */
  public boolean NOLOG;

  /**
   * Within this class it is called by the raw-body methods after they store the response code;
   * true only for status 200.
   */
  boolean isHttpOk() {
    return HttpURLConnection.HTTP_OK == HTTPRC;
  }

  //---------------------------------------------------------------------------------------------------
  // Get or Create session
  // helper routine used by get/getString
  public AccountEntry createSession(final String numb, final String pw) {
    // Returns AE with a usable SessionID, or null when no account is found or the server refuses
    // the session.
    if ( AE == null) {
      AE=FileVMStore.findaccount(numb, pw);
      if (AE == null) {
        return null ;
      }
    }
    // A cached session is reused while the clock is at or before SessionExpire, unless
    // FORCENEWSESSION is set; otherwise all three session fields are cleared first, so any failure
    // below leaves SessionID null, which get and getString check.
    if (AE.SessionID != null ) {
      if ( !FORCENEWSESSION && System.currentTimeMillis() <= AE.SessionExpire ) {
        Log.e("MIDCOM", "Cached session: " +AE.accountnumber + " / " + UtilGenie.millstodatetime(AE.SessionTime,false) + "/ Expires: " +  UtilGenie.millstodatetime(AE.SessionExpire,false) ) ;
        return AE ;
      }
      AE.SessionID=null ; // expire
      AE.SessionTime=0 ;
      AE.SessionExpire=0 ;
    }
    HTTPRC=0;
    try {
      String path;
      path = "/php/start_gui_session.php";
      // Only pw is URL-encoded; for example, a pw of a&b is sent as a%26b. The interval values are
      // fixed.
      final String parms = "dnis=" + numb
      + "&pw=" + URLEncoder.encode(pw, "UTF-8")
      + "&interval_type=DAY"
      + "&interval=5";
      // A null return (non-200 status, empty body, rejected type or length mismatch) ends here,
      // while an empty string from a transport exception fails in the parser below and also gives
      // null.
      final String ret=simpleStringRequest("GET", AppConfig.URL+path, parms, null);
      if (ret == null) {
        return null ;
      }
      Document doc;
      try {
        // External entity features are switched off and entity references are not expanded; a
        // parser that rejects a feature name throws, and that is swallowed so parsing still goes
        // ahead.
        final DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
        try {
          dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
          dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (final Exception fe) {
          // feature not supported by this parser
        }
        dbf.setExpandEntityReferences(false);
        final DocumentBuilder db=dbf.newDocumentBuilder();
        final org.xml.sax.InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(ret));
        doc=db.parse(is);
      } catch ( final Exception ex) {
        doc=null;
        Log.trace("MIDCOM", ex);
      } ;
      if (doc == null) {
        Log.i("MIDCOM", "GET: exiting: exception" );
        return null ;
      }
      Log.xml("MIDCOM", doc);
      NodeList r;
      Node n;
      String s;
      
      // Only a result element whose text is not OK ends the attempt; a missing or empty result
      // element is not treated as failure.
      r=doc.getElementsByTagName("result");
      if ( r.getLength() > 0) {
        n=r.item(0);
        if (n.hasChildNodes()) {
          Log.i("MIDCOM", n.getFirstChild().getNodeValue()); // OK
          if ( !"OK".equals(n.getFirstChild().getNodeValue()) ) {
            Log.i("MIDCOM", "exiting: GETSES FAILED") ;
            return null ;
          }
        }
      }
      // sessionId must be present; if the element exists but is empty, SessionID stays null from
      // the clearing above, yet AE is still saved and returned.
      r=doc.getElementsByTagName("sessionId");
      if ( r.getLength() > 0 ) {
        n=r.item(0);
        if (n.hasChildNodes()) {
          AE.SessionID = n.getFirstChild().getNodeValue();
          AE.SessionTime=System.currentTimeMillis();
        }
      } else {
        Log.i("MIDCOM", "exiting: no result?") ;
        return null ;
      }
      // The value is read as seconds and stored in milliseconds for comparison with
      // currentTimeMillis: text 1000 becomes 1000000. Without this element SessionExpire stays 0,
      // so the next call requests a new session.
      r=doc.getElementsByTagName("sessionExpireTime");
      if ( r.getLength() > 0 ) {
        n=r.item(0);
        if (n.hasChildNodes()) {
          s = n.getFirstChild().getNodeValue();
          AE.SessionExpire=Long.valueOf(s)*1000;
        }
      }
    } catch (final Exception e) {
      // Other exceptions, such as non-numeric expire text, are only logged; AE is still saved and
      // returned with whatever fields were set before the throw.
      Log.trace("MIDCOM", e);
    }
    FileVMStore.accountSave(AE);
    return AE ;
  }

  
  //---------------------------------------------------------------------------------------------------
  // Get xml results

  public String httpRequest(final String action, final String url, String param) {
    // Sends param as a form body with the given method and returns the text of a 200 response.
    // Returns an empty string when setting up the connection or reading the status throws. Returns
    // null for a non-200 status, zero length, rejected type, read failure or length mismatch, so
    // callers that test only for null treat a transport exception as empty text.
    HttpURLConnection urlConn;
    DataOutputStream wr;

    Log.d("MIDCOM", url);
    try {
      final URL mUrl=new URL(url);
      if (!NOLOG) {
        // password is masked before logging
        Log.d("MIDCOM", param == null ? null : param.replaceAll("pw=[^&]*", "pw=****"));
      }
      
      urlConn=(HttpURLConnection) mUrl.openConnection();
      // The client tags are appended after param, which is expected to start with & as makeparms
      // output does. Content-Length counts chars, which matches the bytes sent because writeBytes
      // writes the low eight bits of each char.
      final String lparam=param + "&_x_pf_http_ua=Android&x-c-id=MP-A,x-c-ver=" + 
      		AppConfig.FVMP_VERSION + "&x-d-id," + AppConfig.IMEI;
      urlConn.setDoOutput(true);
      urlConn.setUseCaches(false);
      urlConn.setDoInput(true);
      urlConn.setConnectTimeout(30000);
      urlConn.setReadTimeout(60000);
      urlConn.setRequestMethod(action); // POST or GET
      urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      urlConn.setRequestProperty("Content-Length", Integer.toString(lparam.length()));
      wr=new DataOutputStream(urlConn.getOutputStream());
      wr.writeBytes(lparam);
      wr.flush();
      urlConn.connect();
    }catch (final Exception e) {
      Log.trace("MIDCOM", e);
      return "" ;
    }
    try {
      HTTPRC = urlConn.getResponseCode();
      String s; 
      if ( HttpURLConnection.HTTP_OK != HTTPRC) {
        Log.e("MIDCOM", "httprc not ok: " + HTTPRC);
        s = null ;
      } else {
        // getContentLength gives -1 when the length is unknown, and -1 passes both this check and
        // the one below; only an explicit 0 is rejected here.
        final int dataLen=urlConn.getContentLength();
        if (dataLen == 0) {
          Log.e("MIDCOM", "no data?");
          s = null ;
        } else {
          CONTENTTYPE=urlConn.getContentType();
          if (!ALLOWANY && !CONTENTTYPE.contains("text/html") && 
                  !CONTENTTYPE.contains("application/xml") && !CONTENTTYPE.contains("text/xml")) {
            Log.e("MIDCOM", "bad content type: " + CONTENTTYPE);
            s = null ;
          } else {
            final java.io.ByteArrayOutputStream bout=new java.io.ByteArrayOutputStream();
            try {
              final java.io.InputStream content=urlConn.getInputStream();
              final byte[] buf=new byte[2048];
              int len;
              // Reads until read returns 0 or -1; a failure while reading returns null at once.
              while ( ( len=content.read(buf)) > 0) {
                bout.write(buf, 0, len);
              }
              content.close();
            } catch (final Exception e) {
              Log.trace("MIDCOM", e);
              return null ;
            }
            rawdata = bout.toByteArray();
            // toString decodes with the platform default charset.
            s = bout.toString();
            wr.close();
            // The body is discarded when a declared length differs from the bytes read (declared
            // 120 but 100 read gives null) and when the declared length is exactly 44; a length of
            // -1 skips the size comparison.
            if ( (-1 != dataLen && dataLen != bout.size()) || 44 == dataLen) {
              Log.d("MIDCOM", "bad data error?");
              s = null ;
            } else {
              Log.e("MIDCOM", (47 + s.length()) + s);
            }
          }
        }
      }
      return s;
    } catch (final Exception e) {
      Log.trace("MIDCOM", e);
      return "" ;
    }
  }

  /**
   * Same request and result rules as httpRequest, but over HttpsURLConnection, with a one-time
   * socket factory install, and with NOLOG also hiding the body.
   */
  public String httpsRequest(final String action, final String url, String param) {
    HttpsURLConnection urlConn;
    DataOutputStream wr;

    Log.d("MIDCOM", url);
    
    if (!NOLOG) {
      // password is masked before logging
      Log.d("MIDCOM", param == null ? null : param.replaceAll("pw=[^&]*", "pw=****"));
    }
    try {
      final URL mUrl=new URL(url);
      // SetSSL is static, so the factory is installed once per loaded class and then applies to
      // every HttpsURLConnection opened afterwards in the process. httpsRequestRaw does not
      // install it, so raw calls made before the first httpsRequest use the platform default.
      if (!SetSSL) {
        final SSLContext sslcontext = SSLContext.getInstance("TLS");
        // Null arguments make init use the default key managers, trust managers and random source.
        sslcontext.init(null, null, null);
        final SSLSocketFactory NoSSLv3Factory = new NoSSLv3SocketFactory(sslcontext.getSocketFactory());
        HttpsURLConnection.setDefaultSSLSocketFactory(NoSSLv3Factory);
        SetSSL = true ;
      }
      urlConn = (HttpsURLConnection) mUrl.openConnection();
      final String lparam=param + "&_x_pf_http_ua=Android&x-c-id=MP-A,x-c-ver=" + 
          AppConfig.FVMP_VERSION + "&x-d-id," + AppConfig.IMEI;
      urlConn.setDoOutput(true);
      urlConn.setUseCaches(false);
      urlConn.setDoInput(true);
      urlConn.setConnectTimeout(30000);
      urlConn.setReadTimeout(60000);
      urlConn.setRequestMethod(action); // POST or GET
      urlConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      urlConn.setRequestProperty("Content-Length", Integer.toString(lparam.length()));
      wr=new DataOutputStream(urlConn.getOutputStream());
      wr.writeBytes(lparam);
      wr.flush();
      urlConn.connect();
    } catch (final Exception e) {
      Log.trace("MIDCOM", e);
      return "" ;
    }
    try {
      HTTPRC = urlConn.getResponseCode();
      String result; 
      if (HttpURLConnection.HTTP_OK != HTTPRC) {
        Log.e("MIDCOM", "httprc not ok: " + HTTPRC);
        result = null ;
      } else {
        final int dataLen=urlConn.getContentLength();
        if (dataLen == 0) {
          Log.e("MIDCOM", "no data?");
          result = null ;
        } else {
          CONTENTTYPE=urlConn.getContentType();
          if (!ALLOWANY && !CONTENTTYPE.contains("text/html") && !CONTENTTYPE.contains("application/xml") 
                  && !CONTENTTYPE.contains("text/xml")) {
            Log.e("MIDCOM", "bad content type: " + CONTENTTYPE);
            result = null ;
          } else {
            final java.io.ByteArrayOutputStream bout=new java.io.ByteArrayOutputStream();
            try {
              final java.io.InputStream content=urlConn.getInputStream();
              final byte[] buf=new byte[2048];
              int len;
              while ( ( len=content.read(buf)) > 0) {
                bout.write(buf, 0, len);
              }
              content.close();
            } catch (final Exception e) {
              Log.trace("MIDCOM", e);
              // As in the plain HTTP path, a read failure here returns null at once instead of
              // keeping a partial body.
              return null ;
            }
            rawdata = bout.toByteArray();
            result = bout.toString();
            wr.close();
            // Same discard rule as httpRequest; the declared and received sizes go to the log to
            // show which one differed.
            if ((-1 != dataLen && dataLen != bout.size()) || 44 == dataLen) {
              Log.d("MIDCOM", "bad data error? " + dataLen + "/" + bout.size());
              result = null ;
            } else if (NOLOG) {
              Log.e("MIDCOM", "LEN:" + result.length());
            } else {
              Log.e("MIDCOM", (47 + result.length()) + result);
            }
          }
        }
      }
      return result;
    } catch (final Exception e) {
      Log.trace("MIDCOM", e);
      return "" ;
    }
  }

  // top level http switcher
  public String simpleStringRequest(final String action, final String path, final String parms, final String rawData ) {
    String ret;
    if ("https".equals(AppConfig.Protocol)) {
      if (null != rawData) {
        ret=httpsRequestRaw(action, AppConfig.Protocol + "://" + path, rawData); // make call
      } else {
        ret=httpsRequest(action, AppConfig.Protocol + "://" + path, parms); // make call
      }
    } else {
      if (null != rawData) {
        ret=httpRequestRaw(action, AppConfig.Protocol + "://" + path, rawData); // make call
      } else {
        ret=httpRequest(action, AppConfig.Protocol + "://" + path, parms); // make call
      }
    }
    return ret;
  }

  //---------------------------------------------------------------------------------------------------
  // Parameter encoding

  public static String encode(final String name, final String val) {
    // Returns one pair with a leading ampersand: name msg and value a b give &msg=a+b. If encoding
    // throws, including for a null val, the pair is dropped and an empty string returned.
    try {
      return "&" + name + "=" + URLEncoder.encode(val, "UTF-8");
    } catch (final Exception e) {
      Log.trace("MIDCOM", e);
    }
    return "" ;
  }

  /**
   * Builds the query from the session ID, then the comma list, then the array of pairs, in that
   * order, so every piece starts with &.
   */
  public String makeparms(final String list, final String[] passedparms) {
    String result = "";
    if (! NOSESSION) {
      result = encode("session", AE.SessionID);
    }
    if (list != null) {
      if (!NOLOG) {
        Log.e("MIDCOM", "GET:list: " + list);
      }
      // Trace: a,1,b,2 splits into four parts, numParms is 3, and the loop runs for i 0 and 2,
      // adding &a=1&b=2. With an odd count such as a,1,b, numParms is 2 and the loop stops before
      // b, so a trailing name is dropped. Values here cannot contain commas; pass those through
      // passedparms.
      final String[] parms=list.split(",");
      final int numParms=parms.length - 1;
      if (numParms > 0) {
        for (int i=0; i < numParms && parms[i] != null; i += 2) {
          if (i + 1 <= numParms) {
            if (!NOLOG) {
              Log.d("MIDCOM", "Parms: " + i + "/" + numParms + "/" + parms[i] + "," + parms[i + 1]);
            }
            result += encode(parms[i], parms[i + 1]);
          } else if (!NOLOG) {
            Log.d("MIDCOM", "parm error for:  " + parms[i]);
          }
        }
      }
    }
    // passedparms is laid out as name, value, name, value; the loop stops at the first null name,
    // so the array may be longer than the pairs it carries.
    if (passedparms != null) {
      final int numParms=passedparms.length;
      if (numParms > 0) {
        for (int i=0; i < numParms && passedparms[i] != null; i += 2) {
          if (!NOLOG) {
            Log.d("MIDCOM", "Passed Parms: " + passedparms[i] + "," + passedparms[i + 1]);
          }
          result += encode(passedparms[i], passedparms[i + 1]);
        }
      }
    }
    return result;
  }

  //---------------------------------------------------------------------------------------------------
  // Simple calls

  // Returns string
  public String getString(final String numb, final String pw, final String url, 
          final String list, final String passedparms[]) {
    // Returns the response text; null when the session cannot be set up or the answer is rejected,
    // and an empty string when the transport throws.
    String s = null ;
    if (! NOSESSION) {
      // In session mode, null or empty credentials fail before any network call.
      if (numb == null || pw == null || numb.length() == 0 || pw.length() == 0) {
        return s ;
      }
      createSession(numb, pw);
      if (AE == null) {
        return s ;
      }
    }
    // createSession can return null while leaving AE set, but its failures leave SessionID null,
    // which this check catches.
    if (! NOSESSION && AE.SessionID == null) {
      Log.d("MIDCOM", "no valid sessionid!");
    } else {
      HTTPRC=0;
      try {
        String path;
        // Example: url list.php becomes AppConfig.URL followed by /php/list.php; NOPHP keeps url
        // unchanged, and OVERRIDEHOST replaces only the host part.
        if (NOPHP) {
          path=url;
        } else {
          path="/php/" + url;
        }
        String host=AppConfig.URL;
        if (OVERRIDEHOST != null ) {
          host=OVERRIDEHOST;
        }
        final String wurl=host + path;
        s=simpleStringRequest("GET", wurl, makeparms(list, passedparms), null);
      } catch (final Exception e) { // main catch
        Log.trace("MIDCOM", e);
      }
    }
    return s;
  }
  
  // Returns parsed document
  public Document get(final String numb, final String pw, final String url, final String list, final String passedparms[]) {
    // Uses the same session and URL handling as getString, then parses the body as XML with the
    // same entity settings as createSession. Returns null on every failure, including an
    // empty-string transport result, which fails to parse.
    if (! NOSESSION ) {
      if (numb == null || pw == null || numb.length() == 0
              || pw.length() == 0) {
        return null ;
      }
      createSession(numb, pw);
      if (AE == null) {
        return null ;
      }
    }
    Document doc;
    if (! NOSESSION && AE.SessionID == null) {
      Log.e("MIDCOM", "GET: no valid sessionid!" );
      doc = null ;
    } else {
      HTTPRC = 0;
      try {
        String path;
        if (NOPHP) {
          path=url;
        } else {
          path="/php/" + url;
        }
        String host=AppConfig.URL;
        if (OVERRIDEHOST != null) {
          host=OVERRIDEHOST;
        }
        final String wurl=host + path;
        Log.i("MIDCOM", "GET DOC: " + wurl );
        final String ret=simpleStringRequest("GET", wurl, makeparms(list, passedparms), null);
        if (ret == null) {
          doc = null ;
        } else {
          try {
            final DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
            try {
              dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
              dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final Exception fe) {
              // feature not supported by this parser
            }
            dbf.setExpandEntityReferences(false);
            final DocumentBuilder db=dbf.newDocumentBuilder();
            final org.xml.sax.InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(ret));
            doc=db.parse(is);
          } catch ( final Exception ex) {
            doc=null;
            Log.trace("MIDCOM", ex);
          } ;
          if (doc == null) {
            Log.i("MIDCOM", "GET: exiting: exception" );
            doc = null ;
          } else {
            Log.xml("MIDCOM", doc);
            if (!NOSESSION) {
              NodeList r;
              Node n;
              String msg;
              
              // In session mode, an error element whose msg attribute contains error marks the
              // session dead: the three fields are cleared and saved so the next call starts a new
              // session, and this call returns null. Other messages still return the document.
              r=doc.getElementsByTagName("error");
              if (r.getLength() > 0) {
                n=r.item(0);
                final NamedNodeMap attmap = n.getAttributes();
                // An error element without msg makes getNamedItem return null, so getNodeValue
                // throws; the outer catch then returns null without clearing the session.
                msg = attmap.getNamedItem("msg").getNodeValue();
                if ( null != msg && msg.contains("error") ) {
                  Log.e("MIDCOM", "Session Error!") ;
                  AE.SessionID=null;
                  AE.SessionTime=0;
                  AE.SessionExpire=0 ;
                  FileVMStore.accountSave(AE);
                  doc = null ;
                }
              }
            }
          }
        }
      } catch (final Exception e) { // main catch
        Log.trace("MIDCOM", e);
        doc = null ;
      }
    }
    return doc;
  }
  
  //--------------------------------------------------------------------
  // Used for requests which put raw json into the request body
  //--------------------------------------------------------------------

  String httpsRequestRaw( final String action, final String urlString, final String rawData  ) {
    // Sends rawData as a JSON body and returns the 200 response text; null for other statuses,
    // zero length or length mismatch, and an empty string on any exception. It adds no client
    // tags, has no type check and leaves rawdata and CONTENTTYPE unchanged. The keep-alive
    // property is JVM-wide, so it also affects connections opened later elsewhere.
    System.setProperty( "http.keepAlive", "false" ) ;
    // -1 means no response yet, and it stays so when an exception happens before getResponseCode.
    HTTPRC = -1;

    Log.d( "MIDCOM", urlString ) ;
    Log.d( "MIDCOM", rawData ) ;

    String s;
    try {
      final URL url = new URL( urlString ) ;

      final HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection() ;
      urlConnection.setUseCaches( false ) ;
      urlConnection.setDoInput( true ) ;
      urlConnection.setConnectTimeout( 30000 ) ;
      urlConnection.setReadTimeout( 30000 ) ;
      urlConnection.setRequestProperty( "Connection", "close" ) ;
      urlConnection.setRequestMethod( action ) ;
      // A body is sent only for non-empty rawData. Its length is counted in UTF-8 bytes, so the
      // two characters aé give 3, and fixed-length streaming makes the connection send exactly
      // that many.
      if ( rawData != null && rawData.length() != 0 ) {
        final byte[] body = rawData.getBytes( "UTF-8" ) ;
        urlConnection.setFixedLengthStreamingMode( body.length ) ;
        urlConnection.setRequestProperty( "Content-Length", Integer.toString( body.length ) ) ;
        urlConnection.setRequestProperty( "Content-Type", "application/json" ) ;
        urlConnection.setDoOutput( true ) ;
        final DataOutputStream dout = new DataOutputStream( urlConnection.getOutputStream() ) ;
        dout.write( body ) ;
        dout.flush() ;
        dout.close() ;
      }
      urlConnection.connect() ;
      final int contentLength = urlConnection.getContentLength() ;

      HTTPRC = urlConnection.getResponseCode() ;
      if ( !isHttpOk() ) {
        Log.e( "MIDCOM", "HttpResponseCode not ok : " + HTTPRC + " ->" + urlString ) ;
        // For an error status with a body, the error stream is drained (falling back to the input
        // stream when it is null) only so that readFromStream logs it; the result is null either
        // way.
        if ( contentLength > 0 ) {
          InputStream errorstream = urlConnection.getErrorStream() ;
          if ( errorstream == null ) {
            errorstream = urlConnection.getInputStream() ;
          }
          readFromStream( errorstream ) ;
        }
        urlConnection.disconnect() ;
        s = null ;
      } else if ( contentLength == 0 ) {
        Log.e( "MIDCOM", "no data?" ) ;
        urlConnection.disconnect() ;
        s = null ;
      } else {
        final ByteArrayOutputStream bout = readFromStream( urlConnection.getInputStream() ) ;
        urlConnection.disconnect() ;
        s = bout.toString() ;
        // Same discard rule as the form methods: a size mismatch or a declared length of 44 gives
        // null.
        if ( (-1 != contentLength && contentLength != bout.size()) || 44 == contentLength ) {
          Log.d( "MIDCOM", "bad data error? " + contentLength + " / " + bout.size() ) ;
          s = null ;
        } else {
          Log.e( "MIDCOM", "httpsRequest - result : " + s.length() + " / " + s ) ;
        }
      }
    } catch ( final Exception e ) {
      Log.trace( "MIDCOM", e ) ;
      s = "" ;
    }
    return s ;
  }

  String httpRequestRaw( final String action, final String urlString, final String rawData  ) {
    // Plain HTTP twin of httpsRequestRaw with the same results; on an error status it reads only
    // the error stream, which readFromStream turns into an empty buffer when it is null.
    System.setProperty( "http.keepAlive", "false" ) ;
    HTTPRC = -1;

    Log.d( "MIDCOM", urlString ) ;
    Log.d( "MIDCOM", rawData ) ;

    String s;
    try {
      final URL url = new URL( urlString ) ;

      final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection() ;
      urlConnection.setUseCaches( false ) ;
      urlConnection.setDoInput( true ) ;
      urlConnection.setConnectTimeout( 30000 ) ;
      urlConnection.setReadTimeout( 30000 ) ;
      urlConnection.setRequestProperty( "Connection", "close" ) ;
      urlConnection.setRequestMethod( action ) ;
      if ( rawData != null && rawData.length() != 0 ) {
        final byte[] body = rawData.getBytes( "UTF-8" ) ;
        urlConnection.setFixedLengthStreamingMode( body.length ) ;
        urlConnection.setRequestProperty( "Content-Length", Integer.toString( body.length ) ) ;
        urlConnection.setRequestProperty( "Content-Type", "application/json" ) ;
        urlConnection.setDoOutput( true ) ;
        final DataOutputStream dout = new DataOutputStream( urlConnection.getOutputStream() ) ;
        dout.write( body ) ;
        dout.flush() ;
        dout.close() ;
      }
      urlConnection.connect() ;
      final int contentLength = urlConnection.getContentLength() ;

      HTTPRC = urlConnection.getResponseCode() ;
      if ( !isHttpOk() ) {
        Log.e( "MIDCOM", "HttpResponseCode not ok : " + HTTPRC + " ->" + urlString ) ;
        if ( contentLength > 0 ) {
          // No fallback to the input stream here, unlike the HTTPS variant.
          readFromStream( urlConnection.getErrorStream() ) ;
        }
        urlConnection.disconnect() ;
        s = null ;
      } else if ( contentLength == 0 ) {
        Log.e( "MIDCOM", "no data?" ) ;
        urlConnection.disconnect() ;
        s = null ;
      } else {
        final ByteArrayOutputStream bout = readFromStream( urlConnection.getInputStream() ) ;
        urlConnection.disconnect() ;
        s = bout.toString() ;
        if ( (-1 != contentLength && contentLength != bout.size()) || 44 == contentLength ) {
          Log.d( "MIDCOM", "bad data error? " + contentLength + " / " + bout.size() ) ;
          s = null ;
        } else {
          Log.e( "MIDCOM", "httpRequest - result : " + s.length() + " / " + s ) ;
        }
      }
    } catch ( final Exception e ) {
      Log.trace( "MIDCOM", e ) ;
      s = "" ;
    }
    return s ;
  }

  /**
   * Copies the stream into a buffer and logs its text. A null stream gives an empty buffer, and a
   * read failure is logged while keeping the bytes read so far.
   */
  static ByteArrayOutputStream readFromStream( final java.io.InputStream stream ) {
    final java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream() ;
    if ( null != stream ) {
      try {
        final byte[] buf=new byte[2048];
        int len;
        while ( ( len=stream.read(buf)) > 0) {
          bout.write(buf, 0, len);
        }
        stream.close();
      } catch (final Exception e) {
        Log.trace("MIDCOM", e);
      }
      Log.d( "MIDCOM", bout.toString() ) ;
    }
    return bout ;
  }
  
  /**
   * False until httpsRequest installs the default socket factory; shared by all instances.
   */
  static boolean SetSSL ;
}
