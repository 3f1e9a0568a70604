/*
 * Works out which module file to run, the directory it lives in, and the parameters and
 * environment variables to pass to it, starting from a path to an executable or to an XCF
 * descriptor. The constructor splits the path into a directory and a file name. It keeps any
 * non-null lists the caller passes in. For an .xcf path it then calls readXcf, which can replace
 * the directory and module and fill whichever lists the caller left null. The resolved file must
 * then exist and end in .42r or .42m. Bad input is reported as IllegalArgumentException.
 */
package com.torberex.gma.vm.connection;

import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ApplicationSettings {
	
	private long mId;
	private String mApplicationDir;
	private String mModule;
	/**
	 * Replaced by the caller's own list when one is given, so the getter returns that same object
	 * and later changes are shared with the caller.
	 */
	private ArrayList<String> mParameters = new ArrayList<String>();
	private Map<String, String> mEnvironmentVariables = new HashMap<String, String>();

	public ApplicationSettings(final String executablePath, final ArrayList<String> parameters,
			final Map<String, String> environmentVariables) 
					throws RuntimeException, IOException {
		Log.v("public ApplicationSettings(" +
				"executablePath='", executablePath, "', " +
				"parameters='", parameters, "', " +
				"environmentVariables='", environmentVariables, "')");
		
		// build a unique id
		mId = System.currentTimeMillis();
		
		File executable = new File(executablePath);
		// Going through getAbsoluteFile gives a bare name such as "app.42r" the working directory
		// as its parent, where getParent on the relative file would return null.
		mApplicationDir = executable
				.getAbsoluteFile()
				.getParent();
		mModule = executable.getName();
		
		if (parameters != null) {
			mParameters = parameters;
		}

		if (environmentVariables != null) {
			mEnvironmentVariables = environmentVariables;
		}
		
		// update parameters from xcf
		if (FileHelper.getExtension(executable).toLowerCase(Locale.US).equals("xcf")) {
			// The flags are true when the caller supplied that collection, so caller values win
			// over the XCF. For example, parameters given and environmentVariables null means XCF
			// PARAMETERS are ignored and its ENVIRONMENT_VARIABLE entries go into the internal
			// map.
			readXcf(executable, parameters != null, environmentVariables != null);
		}

		// check module
		executable = new File(mApplicationDir, mModule);
		// Rebuilt from fields readXcf may have changed. For example, an XCF in /apps with PATH
		// "./bin" and MODULE "main.42r" resolves to /apps/bin/main.42r.
		if (!executable.exists()) {
			throw new IllegalArgumentException("'" + executable.getPath() + "' file doesn't exist");
		}

		// check module type
		final String ext = FileHelper.getExtension(executable).toLowerCase(Locale.US);
		// The extension is compared after lowercasing with Locale.US, so "MAIN.42M" is also
		// accepted.
		if (!ext.equals("42r") && 
				!ext.equals("42m")) {
			throw new IllegalArgumentException("'" + mModule + "' isn't a valid Genero executable file");
		}
	}

	public long getId() {
		return mId;
	}

	public String getApplicationDirectory() {
		return mApplicationDir;
	}

	public String getModule() {
		return mModule;
	}

	public ArrayList<String> getParameters() {
		return mParameters;
	}

	public Map<String, String> getEnvironmentVariables() {
		return mEnvironmentVariables;
	}

    /**
     * Parses the XCF as XML. It requires an APPLICATION root and uses only the first direct
     * EXECUTION child, overwriting fields as matching elements are met. Structural errors become
     * IllegalArgumentException, a parser that can't be built becomes RuntimeException, and read
     * errors propagate as IOException.
     */
    private void readXcf(
            final File xcfFile, 
            final boolean skipParameters,
            final boolean skipEnvironment) 
                    throws RuntimeException, IOException {
        Log.v("private void readXcf(" +
                "xcfFile='", xcfFile, "', " +
                "skipParameters='", skipParameters, "', " +
                "skipEnvironment='", skipEnvironment, "')");
        
        DocumentBuilder documentBuilder;
        try {
            final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // don't resolve external entities
            try {
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final ParserConfigurationException e) {
                // the parser doesn't support these features
            }
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
            
        } catch (final ParserConfigurationException e) {
            Log.e("[VM][CONNECTION] Unable to instantiate an XML parser");
            throw new RuntimeException("Unable to instantiate an XML parser");
        }
        
        Document document;
        try {
            // Only SAX parse errors are translated; an IOException from reading the file passes to
            // the caller unchanged.
            document = documentBuilder.parse(xcfFile);
            
        } catch (final SAXException e) {
            throw new IllegalArgumentException("Invalid XCF file");
        }
        
        // find root element
        final Element root = document.getDocumentElement();
        if (!root.getTagName().equals("APPLICATION")) {
            throw new IllegalArgumentException("Invalid XCF file. Root tag isn't APPLICATION");
        }
        
        // find EXECUTION element
        Element executionElt = null;
        // Only direct children of the root are scanned, and the loop stops at the first EXECUTION,
        // so later ones are ignored.
        for (Node node = root.getFirstChild(); 
                node != null; 
                node = node.getNextSibling()) {
            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final Element elt = ((Element) node);
                if (elt.getTagName().equals("EXECUTION")) {
                    executionElt = elt;
                    break;
                }
            }
        }
        if (executionElt == null) {
            throw new IllegalArgumentException("Invalid XCF file. EXECUTION tag is missing");
        }
        
        for (Node node = executionElt.getFirstChild();
                node != null;
                node = node.getNextSibling()) {
            
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final Element elt = ((Element) node);
                
                if (elt.getTagName().equals("PATH")) {
                    final String path = elt.getTextContent();
                    // The text is not trimmed, so leading whitespace before the dot fails this
                    // check. The path is resolved against the XCF's own directory, not the working
                    // directory.
                    if (!path.startsWith(".")) {
                        throw new IllegalArgumentException("Invalid XCF file. " +
                				"PATH_PARAM must refer be a relative directory (starting with '.')");
                    }
                    mApplicationDir = new File(xcfFile.getParent(), path).getAbsolutePath();
                    
                } else if (elt.getTagName().equals("MODULE")) {
                    // Taken verbatim. It is relative to mApplicationDir, whichever of the
                    // constructor or a PATH element set that last.
                    mModule = elt.getTextContent();
                   
                } else if (skipParameters == false && elt.getTagName().equals("PARAMETERS")) {
                    // PARAMETER children are appended in document order after anything already in
                    // the list; other child elements are skipped.
                    for (Node subnode = elt.getFirstChild();
                            subnode != null;
                            subnode = subnode.getNextSibling()) {
                        
                        if (subnode.getNodeType() == Node.ELEMENT_NODE) {
                            final Element param = ((Element) subnode);
                            if (param.getTagName().equals("PARAMETER")) {
                                mParameters.add(param.getTextContent());
                            }
                        }
                    }
                
                } else if (skipEnvironment == false && elt.getTagName().equals("ENVIRONMENT_VARIABLE")) {
                        // Keyed by the Id attribute; a later entry with the same Id overwrites the
                        // earlier value.
                        mEnvironmentVariables.put(elt.getAttribute("Id"), elt.getTextContent());
                }
            }
        }
    }
}
