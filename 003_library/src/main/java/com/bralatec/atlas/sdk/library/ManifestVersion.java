package com.bralatec.atlas.sdk.library;

import com.bralatec.atlas.sdk.iface.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

class ManifestVersion implements Serializable
{
	private static final long serialVersionUID = 3425781423499L;
	private Version implVer = new Version(1,0,0,0);

	private void init ()
	{
		String className = this.getClass().getName()+".class";
		String simpleName = this.getClass().getSimpleName()+".class";
		String webinfConst = "WEB-INF/classes/";

		java.net.URL url = this.getClass().getResource(simpleName);

		if (url != null)
		{
			String classPath = url.toString();
			// Cutting the class file's qualified path off the resource URL leaves the root it was
			// loaded from, e.g. a jar URL cut down to the part ending in "!/".
			int cutPos = classPath.length() - className.length();

			// Classes under WEB-INF/classes/ have that prefix cut too, so the manifest is looked
			// up in the application root's META-INF.
			if (classPath.indexOf(webinfConst) > 0)
				cutPos = cutPos - webinfConst.length();

			String manifestPath = classPath.substring(0, cutPos) + "META-INF/MANIFEST.MF";

			// An unreadable manifest leaves the default version in place.
			try (InputStream is = new URL(manifestPath).openStream())
			{
				Manifest manifest = new Manifest(is);
				Attributes att = manifest.getMainAttributes();

				if (att != null)
					implVer = new Version(att.getValue("Implementation-Version"));
			}
			catch (IOException ignore)
			{
			}
		}
	}

	protected ManifestVersion ()
	{
		init();
	}

	protected Version getVersion ()
	{
		return implVer;
	}
}
