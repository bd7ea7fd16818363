/*
 * Base for the XML requests. startRequestWithURL starts a thread named after mTag that opens the
 * URL, SAX-parses the reply with this object as content handler, and then calls the delegate's
 * success or error method with mTag. Subclasses set mTag, collect results in the SAX callbacks,
 * and call super.startElement so stopRequest can end parsing. isCancelled is written by the
 * caller's thread and read by the worker, hence volatile. All callbacks, delegate ones included,
 * arrive on the worker thread.
 */
package com.evmelio.parser;

import android.util.Log;

import com.evmelio.model.ybResponse;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class YbRequestXml extends DefaultHandler{

	/**
	 * Weak, so a delegate may be collected while the thread runs; each delegate call checks for
	 * that.
	 */
	private WeakReference     ybResponseDelegate;
	protected String   mTag     = "NO-TAG";
	
	private Thread     mThread;
	private URL        mURL;
	private volatile Boolean isCancelled = false;
	
	public void setDelegate(ybResponse delegate) {
		if (delegate != null) {
			ybResponseDelegate = new WeakReference<ybResponse>(delegate);
		}
		else {
			ybResponseDelegate = null;
		}
	}
	
	public void startRequestWithURL(final String url){
		
		// Each call starts a new thread; mThread and mURL keep only the latest.
		mThread = new Thread(new Runnable(){
			@Override
			public void run(){
				try {
		            mURL = new URL(url);
		            // / Query parameters carry credentials, so only the endpoint is logged
		            Log.d("YbRequest", mTag + " is requesting " + mURL.getProtocol() + "://" + mURL.getHost() + mURL.getPath());
		            // / Prepare XML request
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser parser = factory.newSAXParser();
                    XMLReader xmlReader = parser.getXMLReader();
                    xmlReader.setContentHandler(YbRequestXml.this);
                    // / External entities are never fetched
                    xmlReader.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // An empty reader for every entity makes a DOCTYPE that names outside
                            // content parse as if that content were blank.
                            return new InputSource(new StringReader(""));
                        }
                    });
                    URLConnection socket = mURL.openConnection();
                    // try-with-resources closes the stream whether parsing finishes or throws.
                    try (InputStream stream = socket.getInputStream()) {
                        InputSource input = new InputSource(stream);
                        // The reply is decoded as ISO-8859-1, overriding any encoding its XML
                        // declaration names.
                        input.setEncoding("ISO-8859-1");
                        xmlReader.parse(input);
                    }
                    
                    // / Return XML Result; a stopped request reports nothing
                    if (!isCancelled && (ybResponseDelegate != null) && (ybResponseDelegate.get() != null)) {
    		            ((ybResponse) ybResponseDelegate.get()).ybDidFinishWithSuccess(mTag);
                    }
		        } catch (Exception e) {
		            
		            // URL, network and parse errors all end here, including the SAXException
		            // thrown on stop; that one stays silent to the delegate because isCancelled is
		            // set.
		            Log.d("YbRequest", mTag + " " + e.toString());
		            e.printStackTrace();
		            
                    if (!isCancelled && (ybResponseDelegate != null) && (ybResponseDelegate.get() != null)) {
                        ((ybResponse) ybResponseDelegate.get()).ybDidFinishWithError(mTag);
                    }
		        }
			}
		});
		
		mThread.setName(mTag);
		mThread.start();
		
	}
	
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {
		if(isCancelled){
			Log.d("YbRequest", "Cancel at " + localName);
			// Throwing from the handler aborts parse, so a stop takes effect only when the next
			// element opens.
			throw new SAXException();
		}
		
	}
	
	public void stopRequest(){
		// Only sets the flag: the worker runs on until the next opening tag or the end of the
		// stream, and sends no delegate callback.
		isCancelled = true;
	}
}
