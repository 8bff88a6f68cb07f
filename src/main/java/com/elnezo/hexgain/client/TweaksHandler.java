/*
 * Keeps a named tweak set in sync with an XML file. The constructor writes the current set from
 * GainTweaks to the file, giving an editable starting point. On each change, run reads the XML
 * back as a Properties object and stores it under the same set name. Deserialisation is limited to
 * null, primitives, Properties and String.
 */
package com.elnezo.hexgain.client;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.elnezo.gain.infra.GainTweaks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TweaksHandler implements FileChangeHandler {
	private static final Logger logger = LoggerFactory.getLogger(TweaksHandler.class.getSimpleName());
	/**
	 * Key in GainTweaks.tweaks that run replaces.
	 */
	private final String tweaksSetName;
	public TweaksHandler(String tweaksFileName, String tweaksSetName) {
		this.tweaksSetName = tweaksSetName;
		XStream xs = new XStream();
		FileOutputStream fs = null;
		try {
			fs = new FileOutputStream(tweaksFileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		xs.toXML(GainTweaks.getSafe(tweaksSetName), fs);
	}

	@Override
	public void run(String fileName) {
		XStream xs = new XStream();
		// NONE clears all permitted types, so only the types added next can be deserialised;
		// anything else throws and is caught below.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[]{Properties.class, String.class});
		FileInputStream fis = null;
		File f = null;
		String ap = null;
		try {
			f=new File(fileName);
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			logger.error("failed to load tweaks from " + fileName , e);
			// A missing or unreadable file is logged and the current tweaks are left unchanged.
			return;
		}
		try {
			ap = f.getAbsolutePath(); 
			// The whole set is replaced rather than merged; a root that is not a Properties fails
			// the cast and is caught below.
			GainTweaks.tweaks.put(tweaksSetName, (Properties)xs.fromXML(fis));
			logger.info("tweaks updated from "+ fileName + " abs:" + ap + " content:" + GainTweaks.tweaks);
		}
		catch(Exception ioe){
			logger.error("failed to load tweaks from " + fileName + " abs:" + ap,  ioe);
		}
	}
}
