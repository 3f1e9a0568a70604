/*
 * Holds the attributes of a table column's aggregate node, which arrive as strings. setAttribute
 * stores each value in a typed field, sets that field's flag, and then hands the pair to the
 * parent class. getAttribute turns the fields back into strings, and hasAttribute tells received
 * values from defaults. Attribute types outside this node's own five fall through to AbstractNode
 * in all three methods.
 */
package com.torberex.gma.client.model;

import com.torberex.gma.client.Application;
import com.torberex.gma.core.android.Log;

/**
 * Implementation of the <b>Aggregate</b> node: the aggregate (sum, average...) of a table column,
 * with its text and computed value.
 */
public final class AggregateNode extends AbstractNode {
    /**
     * Returned by getAttributeTypes. Each type listed here has a case in hasAttribute,
     * getAttribute and setAttribute, so adding a type means adding a case to all three switches as
     * well.
     */
    private static final AttributeType[] mAttributeTypes = new AttributeType[] {
        AttributeType.AGGREGATE_TEXT, AttributeType.AGGREGATE_TYPE, AttributeType.AGGREGATE_VALUE,
        AttributeType.NAME, AttributeType.TAG,
    };

    /**
     * Defaults until the attribute is received; the matching flag tells a received value from a
     * default, and is never cleared once set.
     */
    private String mAuiAggregateText = "";
    /**
     * SUM until AGGREGATE_TYPE is received, so an unset node still reports the SUM name through
     * getAttribute.
     */
    private AggregateType mAuiAggregateType = AggregateType.SUM;
    private String mAuiAggregateValue = "";
    private String mAuiName = "";
    private String mAuiTag = "";

    private boolean mHasAuiAggregateText = false;
    private boolean mHasAuiAggregateType = false;
    private boolean mHasAuiAggregateValue = false;
    private boolean mHasAuiName = false;
    private boolean mHasAuiTag = false;

    /**
     * Passes app, idRef and parent to AbstractNode unchanged; every attribute keeps its default
     * and every flag stays false until setAttribute runs.
     */
    public AggregateNode(Application app, int idRef, AbstractNode parent) {
        super(app, idRef, parent);
        Log.v("public AggregateNode(app='", app, "', idRef='", idRef, "', parent='", parent, "')");
    }

    @Override
    public final NodeType getType() {
        return NodeType.AGGREGATE;
    }

    @Override
    public AttributeType[] getAttributeTypes() {
        // Returns the one static array shared by all instances, not a copy.
        return mAttributeTypes;
    }

    @Override
    public final boolean hasAttribute(AttributeType attr) {
        switch (attr) {
            case AGGREGATE_TEXT: return mHasAuiAggregateText;
            case AGGREGATE_TYPE: return mHasAuiAggregateType;
            case AGGREGATE_VALUE: return mHasAuiAggregateValue;
            case NAME: return mHasAuiName;
            case TAG: return mHasAuiTag;
            // Types outside this node's list are answered by AbstractNode.
            default: return super.hasAttribute(attr);
        }
    }

    @Override
    public final String getAttribute(AttributeType attr) {
        // Unset attributes give their defaults: use hasAttribute to tell them apart.
        switch (attr) {
            case AGGREGATE_TEXT: return mAuiAggregateText;
            // The enum is reported by its getDvmName, not by its Java constant name.
            case AGGREGATE_TYPE: return mAuiAggregateType.getDvmName();
            case AGGREGATE_VALUE: return mAuiAggregateValue;
            case NAME: return mAuiName;
            case TAG: return mAuiTag;
            default: return super.getAttribute(attr);
        }
    }

    @Override
    public void setAttribute(AttributeType attr, String value) {
        Log.v("public void setAttribute(attr='", attr, "', value='", value, "')");
        // A value that does not parse throws before the flag is set and before the parent class sees it.
        switch (attr) {
            case AGGREGATE_TEXT: mAuiAggregateText = value; mHasAuiAggregateText = true; break;
            // Only AGGREGATE_TYPE is parsed; text, value, name and tag are stored exactly as
            // given, an empty string or null included.
            case AGGREGATE_TYPE: mAuiAggregateType = AggregateType.fromDvmName(value); mHasAuiAggregateType = true; break;
            case AGGREGATE_VALUE: mAuiAggregateValue = value; mHasAuiAggregateValue = true; break;
            case NAME: mAuiName = value; mHasAuiName = true; break;
            case TAG: mAuiTag = value; mHasAuiTag = true; break;
            // Types this node does not hold are left to the parent class call below.
            default: break;
        }
        // Runs for every type, this node's own included, so AbstractNode also sees each value
        // after it has been stored here.
        super.setAttribute(attr, value);
    }

    /**
     * These getters return the typed fields, defaults included; unlike getAttribute, the type
     * getter gives the enum itself rather than its name.
     */
    public final String getAuiAggregateText() { return mAuiAggregateText; }
    public final AggregateType getAuiAggregateType() { return mAuiAggregateType; }
    public final String getAuiAggregateValue() { return mAuiAggregateValue; }
    public final String getAuiName() { return mAuiName; }
    public final String getAuiTag() { return mAuiTag; }

    /**
     * The same flags that hasAttribute reads, for callers holding an AggregateNode directly.
     */
    public final boolean hasAuiAggregateText() { return mHasAuiAggregateText; }
    public final boolean hasAuiAggregateType() { return mHasAuiAggregateType; }
    public final boolean hasAuiAggregateValue() { return mHasAuiAggregateValue; }
    public final boolean hasAuiName() { return mHasAuiName; }
    public final boolean hasAuiTag() { return mHasAuiTag; }
}
