package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

//+============================================================================
//|
//| Class          AUI ConfigNode
//|
//+============================================================================
public final class ConfigNode extends AbstractNode {
	
	/**
	 * Shared by every ConfigNode. It lists the attributes kept in fields here; hasAttribute and
	 * getAttribute hand every other type to AbstractNode.
	 */
	private static final AttributeType[] mAttributeTypes = {
		AttributeType.NAME,
		AttributeType.TAG,
	};

	// AUI Attribute "name" (optional)
	private String  mAuiName        = "";
	
	// AUI Attribute "tag" (optional)
	private String  mAuiTag         = "";
	
	// Indicates if ConfigNode has/had an AUI Attribute "name" in the AUI Tree
	// AUI Attribute name is an optional attribute
	private boolean mHasAuiName     = false;
	
	// Indicates if ConfigNode has/had an AUI Attribute "tag" in the AUI Tree
	// AUI Attribute tag is an optional attribute
	private boolean mHasAuiTag      = false;
	
	//+========================================================================
	//|
	//| Constructor 
	//|
	//+========================================================================
	public ConfigNode( Application app, int idRef, AbstractNode parent ){
		super( app, idRef, parent );
		Log.v("public ConfigNode(app='",app,"', idRef='",idRef,"', parent='",parent,"')");
	}
	
	//+========================================================================
	//|
	//| Accessors to the AbstractNode
	//|
	//+========================================================================
	@Override
	final public NodeType getType() { return NodeType.CONFIG; }
	@Override
	public AttributeType[] getAttributeTypes() {
		return mAttributeTypes;
	}
	@Override
	final public boolean hasAttribute(AttributeType attr) {
		// A null attr throws NullPointerException from the switch rather than reaching
		// AbstractNode.
		switch (attr) {
			case NAME: return hasAuiName();
			case TAG:  return hasAuiTag();
		}
		
		return super.hasAttribute(attr);
	}
	@Override
	final public String getAttribute(AttributeType attr) {
		switch (attr) {
			case NAME: return getAuiName();
			case TAG:  return getAuiTag();
		}
		
		return super.getAttribute(attr);
	}
	@Override
	public void setAttribute( AttributeType attr, String value ) {
		Log.v("public void setAttribute(attr='",attr,"', value='",value,"')");
		// Set the corresponding AUI attribute and flag
		switch (attr){
			// The flag stays true for the node's life, so an attribute set to an empty string
			// still reads as present while getAuiName returns "".
			case NAME: mAuiName = value; mHasAuiName = true; break;
			case TAG:  mAuiTag  = value; mHasAuiTag = true;  break;
		}
		// Runs for NAME and TAG too, after the fields are updated, so AbstractNode also receives
		// every value.
		super.setAttribute( attr, value );
	}
	
	//+========================================================================
	//|
	//| Public Accessors to the AUI Attributes (Getters)
	//|
	//+========================================================================
	final public String getAuiName(){
		return mAuiName;
	}
	final public String getAuiTag(){
		return mAuiTag;
	}
	final public boolean hasAuiName(){
		return mHasAuiName;
	}
	final public boolean hasAuiTag(){
		return mHasAuiTag;
	}
	
}
