/*
 * Holds the optional connection attributes of one node in the AUI tree, each as a string value
 * paired with a presence flag. setAttribute is the only path that fills them: it stores the value,
 * raises the matching flag and then passes the call on to AbstractNode. hasAttribute and
 * getAttribute map each of the nine connection attribute types to its own accessor, and hand every
 * other type to AbstractNode. Until setAttribute has been called for a type, its getter returns
 * the empty string and its flag stays false.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

//+============================================================================
//|
//| Class          AUI ConnectionNode
//|
//+============================================================================
public final class ConnectionNode extends AbstractNode {
	
	/**
	 * The nine attribute types this node handles itself, returned by getAttributeTypes. The static
	 * array is shared by every ConnectionNode, so a caller that writes into it changes the list
	 * for all of them.
	 */
	private static final AttributeType[] mAttributeTypes = {
			AttributeType.COMPRESSION,
			AttributeType.ENCAPSULATION,
			AttributeType.ENCODING,
			AttributeType.FILETRANSFER,
			AttributeType.INTERFACE_VERSION,
			AttributeType.PROC_ID,
			AttributeType.PROTOCOL_VERSION,
			AttributeType.RUNTIME_VERSION,
			AttributeType.FRONT_END_ID,
		};
	
	// AUI Attribute "compression" (optional)
	private String  mAuiCompression          = "";
	
	// AUI Attribute "encapsulation" (optional)
	private String  mAuiEncapsulation        = "";
	
	// AUI Attribute "encoding" (optional)
	private String  mAuiEncoding             = "";
	
	// AUI Attribute "filetransfer" (optional)
	private String  mAuiFiletransfer         = "";
	
	// AUI Attribute "interfaceVersion" (optional)
	private String  mAuiInterfaceVersion     = "";
	
	// AUI Attribute "procId" (optional)
	private String  mAuiProcId               = "";
	
	// AUI Attribute "protocolVersion" (optional)
	private String  mAuiProtocolVersion      = "";
	
	// AUI Attribute "runtimeVersion" (optional)
	private String  mAuiRuntimeVersion       = "";
	
	// AUI Attribute "frontEndId" (optional)
	private String  mAuiFrontEndId           = "";
	
	// Indicates if ConnectionNode has/had an AUI Attribute in the AUI Tree
	// as all Connection attributes are optional, boolean are needed for each of them
	private boolean mHasAuiCompression        = false;
	/**
	 * Only setAttribute sets these flags to true, and no method here sets them back to false. They
	 * let callers tell an attribute that was never set apart from one that was set to an empty
	 * string.
	 */
	private boolean mHasAuiEncapsulation      = false;
	private boolean mHasAuiEncoding           = false;
	private boolean mHasAuiFiletransfer       = false;
	private boolean mHasAuiInterfaceVersion   = false;
	private boolean mHasAuiProcId             = false;
	private boolean mHasAuiProtocolVersion    = false;
	private boolean mHasAuiRuntimeVersion     = false;
	private boolean mHasAuiFrontEndId         = false;
	
	//+========================================================================
	//|
	//| Constructor 
	//|
	//+========================================================================
	public ConnectionNode( Application app, int idRef, AbstractNode parent ){
		super( app, idRef, parent );
		Log.v("public ConnectionNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
	}
	
	//+========================================================================
	//|
	//| Accessors to the AbstractNode
	//|
	//+========================================================================
	@Override
	final public NodeType getType() { return NodeType.CONNECTION; }
	
	@Override
	public AttributeType[] getAttributeTypes() {
		// Returns the shared static array itself rather than a copy.
		return mAttributeTypes;
	}
	
	@Override
	final public boolean hasAttribute(AttributeType attr) {
		// A switch on an enum throws NullPointerException when attr is null, so callers must pass
		// a non-null type. Types that are not among the nine fall through to the base class.
		switch (attr) {
			case COMPRESSION:       return hasAuiCompression();
			case ENCAPSULATION:     return hasAuiEncapsulation();
			case ENCODING:          return hasAuiEncoding();
			case FILETRANSFER:      return hasAuiFiletransfer();
			case INTERFACE_VERSION: return hasAuiInterfaceVersion();
			case PROC_ID:           return hasAuiProcId();
			case PROTOCOL_VERSION:  return hasAuiProtocolVersion();
			case RUNTIME_VERSION:   return hasAuiRuntimeVersion();
			case FRONT_END_ID:      return hasAuiFrontEndId();
		}
		
		// Reached only for types outside the nine connection attributes, so the base class decides
		// presence for those.
		return super.hasAttribute(attr);
	}
	@Override
	final public String getAttribute(AttributeType attr) {
		switch (attr) {
			case COMPRESSION:       return getAuiCompression();
			case ENCAPSULATION:     return getAuiEncapsulation();
			case ENCODING:          return getAuiEncoding();
			case FILETRANSFER:      return getAuiFiletransfer();
			case INTERFACE_VERSION: return getAuiInterfaceVersion();
			case PROC_ID:           return getAuiProcId();
			case PROTOCOL_VERSION:  return getAuiProtocolVersion();
			case RUNTIME_VERSION:   return getAuiRuntimeVersion();
			case FRONT_END_ID:      return getAuiFrontEndId();
		}
		
		// For types this node does not handle, the value comes from the base class.
		return super.getAttribute(attr);
	}
	@Override
	public void setAttribute( AttributeType attr, String value ) {
		Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
		// Set the corresponding AUI attribute and flag
		switch (attr){
			// The value is stored as given, so an empty string still marks the attribute as
			// present. For example, setAttribute(ENCODING, "") makes hasAttribute(ENCODING) true
			// while getAttribute(ENCODING) returns "". Passing null would store null, and the
			// getter would then return null.
			case COMPRESSION:       mAuiCompression        = value; mHasAuiCompression        = true; break;
			case ENCAPSULATION:     mAuiEncapsulation      = value; mHasAuiEncapsulation      = true; break;
			case ENCODING:          mAuiEncoding           = value; mHasAuiEncoding           = true; break;
			case FILETRANSFER:      mAuiFiletransfer       = value; mHasAuiFiletransfer       = true; break;
			case INTERFACE_VERSION: mAuiInterfaceVersion   = value; mHasAuiInterfaceVersion   = true; break;
			case PROC_ID:           mAuiProcId             = value; mHasAuiProcId             = true; break;
			case PROTOCOL_VERSION:  mAuiProtocolVersion    = value; mHasAuiProtocolVersion    = true; break;
			case RUNTIME_VERSION:   mAuiRuntimeVersion     = value; mHasAuiRuntimeVersion     = true; break;
			case FRONT_END_ID:      mAuiFrontEndId         = value; mHasAuiFrontEndId         = true; break;
		}
		// Runs after the local field is set, for every type, so the base class also sees each
		// attribute. For a type outside the nine, this call is the only thing that stores it.
		super.setAttribute( attr, value );
	}
	
	//+========================================================================
	//|
	//| Public Accessors to the AUI Attributes (Getters)
	//|
	//+========================================================================
	final public String getAuiCompression() {
		// Each getter returns its field's initial empty string until setAttribute fills it, so
		// check the matching has-method to tell unset from empty.
		return mAuiCompression;
	}
	final public String getAuiEncapsulation() {
		return mAuiEncapsulation;
	}
	final public String getAuiEncoding() {
		return mAuiEncoding;
	}
	final public String getAuiFiletransfer() {
		return mAuiFiletransfer;
	}
	final public String getAuiInterfaceVersion() {
		return mAuiInterfaceVersion;
	}
	final public String getAuiProcId() {
		return mAuiProcId;
	}
	final public String getAuiProtocolVersion() {
		return mAuiProtocolVersion;
	}
	final public String getAuiRuntimeVersion() {
		return mAuiRuntimeVersion;
	}
	final public String getAuiFrontEndId() {
		return mAuiFrontEndId;
	}
	/**
	 * Each has-method reports only whether setAttribute was called for its type, not whether the
	 * stored value is non-empty.
	 */
	final public boolean hasAuiCompression() {
		return mHasAuiCompression;
	}
	final public boolean hasAuiEncapsulation() {
		return mHasAuiEncapsulation;
	}
	final public boolean hasAuiEncoding() {
		return mHasAuiEncoding;
	}
	final public boolean hasAuiFiletransfer() {
		return mHasAuiFiletransfer;
	}
	final public boolean hasAuiInterfaceVersion() {
		return mHasAuiInterfaceVersion;
	}
	final public boolean hasAuiProcId() {
		return mHasAuiProcId;
	}
	final public boolean hasAuiProtocolVersion() {
		return mHasAuiProtocolVersion;
	}
	final public boolean hasAuiRuntimeVersion() {
		return mHasAuiRuntimeVersion;
	}
	final public boolean hasAuiFrontEndId() {
		return mHasAuiFrontEndId;
	}
}
