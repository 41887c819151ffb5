/*
 * Serves a developer log console over HTTP, backed by a shared log line repeater. `handle` returns
 * either the setup HTML page or a long-poll entity created through `HttpServerResponders`. That
 * entity's `writeTo` blocks until `trigger` pulls lines newer than its last seen number,
 * HTML-encodes them and wakes it. It then writes one JSON object and reports itself finished
 * through `exitLogRepeaterHttpEntity`. `DebugInputStreamEntity` is a separate streaming variant:
 * `writeLogData` pushes JSON-wrapped lines into a pipe that `writeTo` relays to the client until
 * the pipe ends.
 */
package com.elmetor.android.util.remotecmdr.responders.logs;

import android.text.TextUtils;

import com.elmetor.android.util.DebugUtils;
import com.elmetor.android.util.remotecmdr.LogLineRepeater;
import com.elmetor.android.util.remotecmdr.responders.HttpServerResponders;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONObject;

//provides a rudimentary "console-like" setup & wiring for developers to repeat
//their JS Kit console.log() lines during apps' initial development
public class JsKitConsoleLogRepeater implements HttpRequestHandler
{
   /**
    * Setup page HTML loaded once by the constructor and served whenever the request URI contains
    * "see".
    */
   public String mSetupStaticPage = null;
   public static class LogRepeaterHttpEntity extends HttpServerResponders.IdentifiableHttpEntity implements HttpServerResponders.TriggerableHttpEntity
   {
      /**
       * Guards both `mPendingSendBuffer` and `mLastLogNumberSeen`, which `trigger` fills and
       * `writeTo`/`getContent` drain on other threads.
       */
      protected Lock mStateLock = new ReentrantLock();
      /**
       * Number of the newest line already queued; starting at Long.MIN_VALUE makes every line in
       * the repeater count as newer.
       */
      protected long mLastLogNumberSeen = Long.MIN_VALUE;
      protected StringBuffer mPendingSendBuffer = new StringBuffer();
      
      /**
       * A null `lastSeenLogNumber` keeps the Long.MIN_VALUE default, so the first trigger collects
       * everything the repeater still holds; any constructor failure is logged and yields null.
       */
      public static LogRepeaterHttpEntity newHttpEntity(Long lastSeenLogNumber)
      {
         //create the request entity with identifying info...
         LogRepeaterHttpEntity newEntity = null;
         try
         {
            newEntity = new LogRepeaterHttpEntity();
            if (lastSeenLogNumber != null)
               newEntity.mLastLogNumberSeen = lastSeenLogNumber;
         }
         catch(Exception expt)
         {
            DebugUtils.logException(expt);
            newEntity = null;
         }
         return newEntity;
      }
      
      ///////////////////////////////////////////////////////
      public LogRepeaterHttpEntity()
      {
         // Separate lock and condition used only to park `writeTo` until `trigger` signals that
         // text is pending.
         mWaitLock = new ReentrantLock();
         mWaitCV = mWaitLock.newCondition();
      }

      ///////////////////////////////////////////////////////
      ///////////////////////////////////////////////////////
      ///////////////////////////////////////////////////////
      //HttpEntity Interface Implementation...
      @Override
      public boolean isRepeatable()
      {
         return false;
      }

      /**
       * Returns the UTF-8 byte length of the JSON wrapper that `writeTo` would send, not of the
       * raw buffer; an empty buffer is reported as -1, meaning length unknown.
       */
      @Override
      public long getContentLength()
      {
         mStateLock.lock();
         long pResult = (mPendingSendBuffer.length() == 0) ? 0 : makeJsonOutputString().getBytes(Charset.forName("UTF-8")).length;
         mStateLock.unlock();
         if (pResult == 0)
            pResult = -1;
         return pResult;
      }

      /**
       * Returns the raw buffered text without the JSON wrapper and empties the buffer, so each
       * chunk is handed out once; on an encoding failure an empty stream is returned instead.
       */
      @Override
      public InputStream getContent() throws IOException, IllegalStateException
      {
         InputStream pResult = null;
         //to be subsequently re-used/serviced as a streaming response writer, or
         //re-invoked to check for new log output availability...
         mStateLock.lock();
         try
         {
            //make an inputstream for the current contents of the buffer
            byte[] byteBuff = mPendingSendBuffer.toString().getBytes("UTF-8");
            // The stream wraps a copy of the bytes, so replacing the buffer afterwards cannot
            // change what the caller reads.
            pResult = new ByteArrayInputStream(Arrays.copyOf(byteBuff, byteBuff.length));
            //reset the buffer
            mPendingSendBuffer = new StringBuffer();
         }
         catch(Exception expt)
         {
         }
         if (pResult == null)
            pResult = new ByteArrayInputStream(new byte[0]);
         mStateLock.unlock();
         //update our state tracking data (requires that we know that we are in
         //a call-on-demand service request "context" basically by always pulling
         //an entity out of the framework's pending queue)
         HttpServerResponders.exitLogRepeaterHttpEntity(this);
         return pResult;
      }

      protected Lock mWaitLock = null;
      protected Condition mWaitCV = null;
      /**
       * Long-poll send: blocks without a timeout, ignoring interrupts, until `trigger` has queued
       * text. It then writes a single JSON object, clears the buffer and deregisters itself.
       */
      @Override
      public void writeTo(OutputStream outstream) throws IOException
      {
         //wait (indefinitely) to be triggered and once triggered, send
         //whatever is there...
         while (mPendingSendBuffer.length() == 0)
         {
            mWaitLock.lock();
            mWaitCV.awaitUninterruptibly();
            mWaitLock.unlock();
         }
         //once we have something pending, we dump it out...
         mStateLock.lock();
         try
         {
            byte[] tempArry = makeJsonOutputString().getBytes("UTF-8");
            outstream.write(tempArry);
            //clear out the string buffer
            mPendingSendBuffer = new StringBuffer();
            outstream.flush();
         }
         finally
         {
            mStateLock.unlock();
         }
         //update our state tracking data (requires that we know that we are in
         //a call-on-demand service request "context" basically by always pulling
         //an entity out of the framework's pending queue)
         HttpServerResponders.exitLogRepeaterHttpEntity(this);
      }
      
      protected String makeJsonOutputString()
      {
         String pResult = "{}";
         try
         {
            JSONObject pObj = new JSONObject();
            pObj.put("refLineNumber", ""+mLastLogNumberSeen);
            pObj.put("lines", mPendingSendBuffer.toString());
            pResult = pObj.toString();
         }
         catch(Exception expt)
         {
         }
         return pResult;
      }
      
      @Override
      public boolean isStreaming()
      {
         //using the callback option right now...
         return false;
      }

      @Override
      public void trigger()
      {
         //collect queued lines...
         LogLineRepeater.LogLine[] linesReadOut = HttpServerResponders.logLineRepeaterRef().getNewerLinesThan(mLastLogNumberSeen);
         mStateLock.lock();
         try
         {
            for (LogLineRepeater.LogLine nextLine : linesReadOut)
            {
               if (nextLine != null)
               {
                  //html encode each line and terminate it with a line break
                  mPendingSendBuffer = mPendingSendBuffer.append(TextUtils.htmlEncode(nextLine.Line)).append("<br/>");
                  mLastLogNumberSeen = nextLine.Number;
               }
            }
         }
         catch(Exception expt)
         {
         }
         mStateLock.unlock();
         //if there is anything to send, send it...
         if (mPendingSendBuffer.length() != 0)
         {
            mWaitLock.lock();
            mWaitCV.signalAll();
            mWaitLock.unlock();
         }
      }
      
      /**
       * Any context arguments are ignored and the call behaves exactly like `trigger`.
       */
      @Override
      public void triggerWithContext(Object... contextData)
      {
         //does not have explicit context-related behavior overrides ...
         trigger();
      }
   }
   //////////////////////////////////////////
   //////////////////////////////////////////
   
   //streams log lines written into a pipe out as the response body
   public static class DebugInputStreamEntity extends HttpServerResponders.IdentifiableHttpEntity
   {
       private static final int BUFFER_SIZE = 2048;

       private final InputStream content;
       /**
        * Always -1, meaning unknown length, so the body is streamed until the pipe reaches EOF.
        */
       private final long length;
       private boolean consumed = false;
       
       public DebugInputStreamEntity(final InputStream instream)
       {
           super();
           if (instream == null) {
               throw new IllegalArgumentException("Source input stream may not be null");
           }
           this.content = instream;
           this.length = -1;
       }

       //////////////////////////////////////////////
       public void writeLogData(String newLogLine)
       {
          if (newLogLine == null)
             return;
          if (mLogWriteSink == null)
             return;
          if (newLogLine != null)
          {
             //wrap it in a json encapsulation
             String jsonEncapsStr = null;
             try
             {
                JSONObject pObj = new JSONObject();
                pObj.put("newLogLine", newLogLine);
                jsonEncapsStr = pObj.toString() + "\r\n\r\n";
             }
             catch(Exception expt)
             {
             }
             if (jsonEncapsStr != null)
             {
                try
                {
                   mLogWriteSink.write(jsonEncapsStr.getBytes("UTF-8"));
                }
                catch(Exception expt)
                {
                   DebugUtils.logException(expt);
                }
                try
                {
                   mLogWriteSink.flush();
                }
                catch(Exception expt)
                {
                   DebugUtils.logException(expt);
                }
            }
          }
       }
       
       /**
        * Write end of the pipe; only `newHttpEntity` sets it, and Java piped streams expect the
        * writer and the `writeTo` reader to run on different threads.
        */
       protected PipedOutputStream mLogWriteSink = null;
       /**
        * Connects a new PipedOutputStream/PipedInputStream pair, giving the entity the read end
        * and keeping the write end as the sink; returns null if setup throws.
        */
       public static DebugInputStreamEntity newHttpEntity()
       {
          DebugInputStreamEntity pResult = null;
          try
          {
             PipedOutputStream writeHandle = new PipedOutputStream();
             PipedInputStream readHandle = new PipedInputStream(writeHandle);
             pResult = new DebugInputStreamEntity(readHandle);
             pResult.mLogWriteSink = writeHandle;
          }
          catch(Exception expt)
          {
             DebugUtils.logException(expt);
             pResult = null;
          }
          return pResult;
       }
       
       ////////////////////////////////////////////////
       //this is a streaming entity, so this will always return false...
       @Override
       public boolean isRepeatable()
       {
           return false;
       }

       @Override
       public long getContentLength()
       {
           return -1;
       }

       @Override
       public InputStream getContent() throws IOException
       {
           return this.content;
       }

       /**
        * Relays pipe data in chunks of up to 2048 bytes, flushing after each one so the client
        * sees lines as they arrive. The loop ends only at EOF, when the write end is closed, and
        * then marks the entity consumed.
        */
       @Override
       public void writeTo(final OutputStream outstream) throws IOException
       {
           if (outstream == null) {
               throw new IllegalArgumentException("Output stream may not be null");
           }
           final InputStream instream = this.content;
           final byte[] buffer = new byte[BUFFER_SIZE];
           int l;
           if (this.length < 0) {
               // consume until EOF
               while ((l = instream.read(buffer)) != -1) {
                   String intermediateString = new String(buffer, 0, l, "UTF-8");
                   outstream.write(buffer, 0, l);
                   outstream.flush();
               }
           } else {
               // consume no more than length
               long remaining = this.length;
               while (remaining > 0) {
                   l = instream.read(buffer, 0, (int)Math.min(BUFFER_SIZE, remaining));
                   if (l == -1) {
                       break;
                   }
                   outstream.write(buffer, 0, l);
                   remaining -= l;
               }
           }
           this.consumed = true;
       }

       /**
        * Reports streaming until `writeTo` or `consumeContent` has marked the content consumed.
        */
       @Override
       public boolean isStreaming()
       {
           return !this.consumed;
       }

       /**
        * Closing the read end makes later writes into the pipe fail, and `writeLogData` logs those
        * failures.
        */
       @Override
       public void consumeContent() throws IOException
       {
           this.consumed = true;
           this.content.close();
       }
   }
   //////////////////////////////////////////
   //////////////////////////////////////////
   
   public JsKitConsoleLogRepeater()
   {
      // Loads the setup page from the app assets once per handler instance.
      mSetupStaticPage = HttpServerResponders.staticPageLoaderFromAssetManager("logsender/logsender_setup.html");
   }

   /**
    * Synchronized, so requests on one handler instance are built one at a time.
    */
   @Override
   public synchronized void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException
   {
      response.setStatusCode(200);
      // Any URI containing "see" anywhere gets the setup page; every other URI gets a log-poll
      // response.
      if (request.getRequestLine().getUri().indexOf("see") >= 0)
      {
         //send them the setup page...
         response.setStatusCode(200);
         response.addHeader("Content-Type", "text/html");
         StringEntity pSEntity = new StringEntity(mSetupStaticPage);
         response.setEntity(pSEntity);
      }
      else
      {
         //check the request URI for the query part, to see if one is passed in, and if so,
         //check if the query part is parseable as query parameters...
         Long reqLineNumberVal = null;
         try
         {
            // Only a `refLineNumber` query parameter is used, parsed as base 10; if several are
            // present, the last one wins.
            URI inUri = URI.create(request.getRequestLine().getUri());
            String queryPart = inUri.getQuery();
            if (queryPart != null)
            {
               List<NameValuePair> queryParamsMapped = URLEncodedUtils.parse(inUri, "UTF-8");
               if (queryParamsMapped != null)
               {
                  for (NameValuePair nextParam : queryParamsMapped)
                  {
                     //check if we have a literal match for ref number
                     if (nextParam.getName().equals("refLineNumber"))
                     {
                        // Preset to Long.MIN_VALUE so that a non-numeric value, which throws on
                        // the next line, still leaves the default "send everything" reference.
                        reqLineNumberVal = 0x8000000000000000L;
                        reqLineNumberVal = Long.parseLong(nextParam.getValue(), 10);
                     }
                  }
               }
            }
         }
         catch(Exception expt)
         {
            DebugUtils.logException(expt);
         }
         //put together the response entity and send/return that ...
         //in its writeTo() callback, the entity will private CV wait and block as necessary ...
         response.addHeader("Content-Type", "text/plain");
         // A null entity means log streaming is unavailable, and the client gets a plain-text
         // notice instead.
         AbstractHttpEntity pRepEntity = HttpServerResponders.newLogRepeaterHttpEntity(reqLineNumberVal);
         if (pRepEntity != null)
            response.setEntity(pRepEntity);
         else
         {
            StringEntity pSEntity = new StringEntity("log streams not available in this app instance");
            response.setEntity(pSEntity);
         }
      }
   }

}
