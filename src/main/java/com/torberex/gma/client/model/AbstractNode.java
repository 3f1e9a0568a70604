/*
 * Models one node of a user-interface tree and supplies the behaviour shared by every concrete
 * node type. Nodes are built through createNode, which maps a NodeType, or a free type name, to a
 * subclass; each constructor links the new node under its parent, which stores it in mChildren and
 * registers it with the application's NodesManager. Style values are resolved per node:
 * updateStylesMapping gathers matching StyleNode entries from the UserInterfaceNode's
 * StyleListNode into a pseudo-selector map, and getStyleAttributeString reads that map, tests each
 * pseudo-selector against the node's state and falls back to ancestors. Subtrees can be written to
 * and rebuilt from Bundles and serialized to XML, and attribute, style, orientation and
 * runtime-status changes are forwarded to the optional controller a subclass returns from
 * getController. The nested enums translate protocol strings into constants through lookup tables
 * built once when each enum is initialised.
 */
package com.torberex.gma.client.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;

import com.torberex.gma.client.Application;
import com.torberex.gma.client.NodesManager;
import com.torberex.gma.client.controllers.AbstractController;
import com.torberex.gma.client.styles.StyleHelper;
import com.torberex.gma.core.android.FilteredIterator;
import com.torberex.gma.core.android.Log;
import com.torberex.gma.core.helpers.ActivityHelper;
import com.torberex.gma.core.helpers.ColorHelper;
import com.torberex.gma.vm.DvmEvents;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

/**
 * Base node holding the idRef, the fixed parent link, the ordered child list and the per-node
 * style map. Subclasses supply getType and getAttributeTypes and override the attribute accessors
 * and getController; the base versions report no attributes and no controller.
 */
public abstract class AbstractNode implements INode {
    /**
     * Children in insertion order; every positional lookup below (getChild, getIndexFrom,
     * getSameTypeIndex, the Bundle keys "0".."n-1") depends on this order. getChildren returns
     * this list itself, not a copy, so changes made through it bypass addChild and removeChild and
     * their NodesManager registration.
     */
    private ArrayList<AbstractNode> mChildren = new ArrayList<>();

    private final Application mApplication;
    private final int mIdRef;
    /**
     * Set once in the constructor, so a node cannot move to another parent; null marks a root, for
     * which getIndex and getSameTypeIndex return -1.
     */
    private final AbstractNode mParent;

    /**
     * Maps each pseudo-selector to the StyleAttributeNode entries that apply to this node under
     * it; UNDEFINED holds entries from style names without a selector. Empty until
     * updateStylesMapping fills it, and getStyleAttributeString only sees what that method last
     * built.
     */
    private HashMap<StylePseudoSelector, List<StyleAttributeNode>>
        mPseudoSelectorStyleNodes = new HashMap<>();

    /**
     * At most one listener: registerForChildrenChanges replaces any previous one and
     * unregisterFromChildrenChanged clears it.
     */
    private OnChildrenChangedCallback mOnChildrenChangedCallback;

    /**
     * Attributes whose names are not in AttributeType, in arrival order; entries with the same
     * name are all kept, and both toXml and onSaveInstanceState write them back out.
     */
    private ArrayList<UnknownAttribute> mUnknownAttributes = new ArrayList<>();

    public static final int INTERNAL_NODE_ID_START = -1000000;

    public interface OnChildrenChangedCallback {
        void onChanged();
    }

    /**
     * Predicate used by the WithCondition lookups; a child counts only if every supplied callback
     * returns true, and evaluation stops at the first false.
     */
    public interface IConditionCallback {
        boolean check(AbstractNode node);
    }

    /**
     * The parent link is stored before addChild runs, so the node already knows its parent when
     * the NodesManager registers it. Because this runs inside the superclass constructor,
     * registration happens before any subclass field initializer or constructor body has executed.
     * A null parent leaves the node unattached and unregistered.
     */
    public AbstractNode(final Application application,
                        final int idRef,
                        final AbstractNode parent) {
        mApplication = application;
        mIdRef = idRef;
        mParent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    /**
     * A String name yields an UnknownNode built from that name; a NodeType yields its matching
     * subclass, with H_BOX and V_BOX both mapped to BoxNode and told apart by Orientation. The new
     * node attaches itself to parent through its constructor, so callers do not add it again.
     */
    public static AbstractNode createNode(Object name, Application application, int idRef, AbstractNode parent) {
        if (name instanceof String) {
            return new UnknownNode((String)name, application, idRef, parent);
        } else if (name instanceof NodeType) {
            switch((NodeType) name) {
                case ACTION:
                    return new ActionNode(application, idRef, parent);
                case ACTION_DEFAULT:
                    return new ActionDefaultNode(application, idRef, parent);
                case ACTION_DEFAULT_LIST:
                    return new ActionDefaultListNode(application, idRef, parent);
                case AGGREGATE:
                    return new AggregateNode(application, idRef, parent);
                case BUTTON:
                    return new ButtonNode(application, idRef, parent);
                case BUTTON_EDIT:
                    return new ButtonEditNode(application, idRef, parent);
                case CANVAS:
                    return new CanvasNode(application, idRef, parent);
                case CANVAS_ARC:
                    return new CanvasArcNode(application, idRef, parent);
                case CANVAS_CIRCLE:
                    return new CanvasCircleNode(application, idRef, parent);
                case CANVAS_LINE:
                    return new CanvasLineNode(application, idRef, parent);
                case CANVAS_OVAL:
                    return new CanvasOvalNode(application, idRef, parent);
                case CANVAS_POLYGON:
                    return new CanvasPolygonNode(application, idRef, parent);
                case CANVAS_RECTANGLE:
                    return new CanvasRectangleNode(application, idRef, parent);
                case CANVAS_TEXT:
                    return new CanvasTextNode(application, idRef, parent);
                case CHECK_BOX:
                    return new CheckBoxNode(application, idRef, parent);
                case COMBO_BOX:
                    return new ComboBoxNode(application, idRef, parent);
                case CONFIG:
                    return new ConfigNode(application, idRef, parent);
                case CONNECTION:
                    return new ConnectionNode(application, idRef, parent);
                case COMPLETER:
                    return new CompleterNode(application, idRef, parent);
                case DATE_EDIT:
                    return new DateEditNode(application, idRef, parent);
                case DATE_TIME_EDIT:
                    return new DateTimeEditNode(application, idRef, parent);
                case DEFAULT_ACTIONS:
                    return new DefaultActionsNode(application, idRef, parent);
                case DIALOG:
                    return new DialogNode(application, idRef, parent);
                case DIALOG_EVENT:
                    return new DialogEventNode(application, idRef, parent);
                case DIALOG_INFO:
                    return new DialogInfoNode(application, idRef, parent);
                case DRAG_DROP_INFO:
                    return new DragDropInfoNode(application, idRef, parent);
                case EDIT:
                    return new EditNode(application, idRef, parent);
                case FIELD_INFO:
                    return new FieldInfoNode(application, idRef, parent);
                case FOLDER:
                    return new FolderNode(application, idRef, parent);
                case FORM:
                    return new FormNode(application, idRef, parent);
                case FORM_FIELD:
                    return new FormFieldNode(application, idRef, parent);
                case FUNCTION_CALL:
                    return new FunctionCallNode(application, idRef, parent);
                case FUNCTION_CALL_PARAMETER:
                    return new FunctionCallParameterNode(application, idRef, parent);
                case GRID:
                    return new GridNode(application, idRef, parent);
                case GROUP:
                    return new GroupNode(application, idRef, parent);
                case H_BOX:
                    return new BoxNode(application, idRef, parent, Orientation.HORIZONTAL);
                case H_LINE:
                    return new HLineNode(application, idRef, parent);
                case IDLE_ACTION:
                    return new IdleActionNode(application, idRef, parent);
                case IMAGE:
                    return new ImageNode(application, idRef, parent);
                case IMAGE_FONTS:
                    return new ImageFontsNode(application, idRef, parent);
                case IMAGE_FONT:
                    return new ImageFontNode(application, idRef, parent);
                case ITEM:
                    return new ItemNode(application, idRef, parent);
                case LABEL:
                    return new LabelNode(application, idRef, parent);
                case LINK:
                    return new LinkNode(application, idRef, parent);
                case MATRIX:
                    return new MatrixNode(application, idRef, parent);
                case MENU:
                    return new MenuNode(application, idRef, parent);
                case MENU_ACTION:
                    return new MenuActionNode(application, idRef, parent);
                case MESSAGE:
                    return new MessageNode(application, idRef, parent);
                case PAGE:
                    return new PageNode(application, idRef, parent);
                case PHANTOM_COLUMN:
                    return new PhantomColumnNode(application, idRef, parent);
                case PHANTOM_EDIT:
                    return new PhantomEditNode(application, idRef, parent);
                case PHANTOM_FORM_FIELD:
                    return new PhantomFormFieldNode(application, idRef, parent);
                case PHANTOM_MATRIX:
                    return new PhantomMatrixNode(application, idRef, parent);
                case PROGRESS_BAR:
                    return new ProgressBarNode(application, idRef, parent);
                case PROPERTY:
                    return new PropertyNode(application, idRef, parent);
                case PROPERTY_ARRAY:
                    return new PropertyArrayNode(application, idRef, parent);
                case PROPERTY_DICT:
                    return new PropertyDictNode(application, idRef, parent);
                case RADIO_GROUP:
                    return new RadioGroupNode(application, idRef, parent);
                case RECORD_VIEW:
                    return new RecordViewNode(application, idRef, parent);
                case RECTANGLE:
                    return new RectangleNode(application, idRef, parent);
                case ROW_INFO:
                    return new RowInfoNode(application, idRef, parent);
                case ROW_INFO_LIST:
                    return new RowInfoListNode(application, idRef, parent);
                case SCREEN:
                    return new ScreenNode(application, idRef, parent);
                case SCROLL_AREA:
                    return new ScrollAreaNode(application, idRef, parent);
                case SCROLL_GRID:
                    return new ScrollGridNode(application, idRef, parent);
                case SLIDER:
                    return new SliderNode(application, idRef, parent);
                case SPACER_ITEM:
                    return new SpacerItemNode(application, idRef, parent);
                case SPIN_EDIT:
                    return new SpinEditNode(application, idRef, parent);
                case STACK:
                    return new StackNode(application, idRef, parent);
                case START_MENU:
                    return new StartMenuNode(application, idRef, parent);
                case START_MENU_COMMAND:
                    return new StartMenuCommandNode(application, idRef, parent);
                case START_MENU_GROUP:
                    return new StartMenuGroupNode(application, idRef, parent);
                case START_MENU_SEPARATOR:
                    return new StartMenuSeparatorNode(application, idRef, parent);
                case STYLE:
                    return new StyleNode(application, idRef, parent);
                case STYLE_ATTRIBUTE:
                    return new StyleAttributeNode(application, idRef, parent);
                case STYLE_LIST:
                    return new StyleListNode(application, idRef, parent);
                case TABLE:
                    return new TableNode(application, idRef, parent);
                case TABLE_ACTION:
                    return new TableActionNode(application, idRef, parent);
                case TABLE_ACTIONS:
                    return new TableActionsNode(application, idRef, parent);
                case TABLE_COLUMN:
                    return new TableColumnNode(application, idRef, parent);
                case TEXT_EDIT:
                    return new TextEditNode(application, idRef, parent);
                case TIME_EDIT:
                    return new TimeEditNode(application, idRef, parent);
                case TOOL_BAR:
                    return new ToolBarNode(application, idRef, parent);
                case TOOL_BAR_ITEM:
                    return new ToolBarItemNode(application, idRef, parent);
                case TOOL_BAR_SEPARATOR:
                    return new ToolBarSeparatorNode(application, idRef, parent);
                case TOP_MENU:
                    return new TopMenuNode(application, idRef, parent);
                case TOP_MENU_COMMAND:
                    return new TopMenuCommandNode(application, idRef, parent);
                case TOP_MENU_GROUP:
                    return new TopMenuGroupNode(application, idRef, parent);
                case TOP_MENU_SEPARATOR:
                    return new TopMenuSeparatorNode(application, idRef, parent);
                case TREE_INFO:
                    return new TreeInfoNode(application, idRef, parent);
                case TREE_ITEM:
                    return new TreeItemNode(application, idRef, parent);
                case USER_INTERFACE:
                    return new UserInterfaceNode(application, idRef, parent);
                case V_BOX:
                    return new BoxNode(application, idRef, parent, Orientation.VERTICAL);
                case VALUE:
                    return new ValueNode(application, idRef, parent);
                case VALUE_LIST:
                    return new ValueListNode(application, idRef, parent);
                case WEB_COMPONENT:
                    return new WebComponentNode(application, idRef, parent);
                case WINDOW:
                    return new WindowNode(application, idRef, parent);
                case XEDIT:
                    return new XEditNode(application, idRef, parent);
                default:
                    break;
            }
        }
        // Reached for NodeType.UNKNOWN, for a null name and for any object that is neither a
        // String nor a NodeType; defaultToXml treats this null as an error.
        return null;
    }

    /**
     * Parses a '|'-separated list into Android Gravity bits: left maps to START, right to END, the
     * other six words to their same-named constants, matched case-insensitively, and unrecognised
     * tokens are ignored. With a null or empty string, or only unknown tokens, no bit is set and
     * the result becomes Gravity.FILL; for example "Top|RIGHT" gives TOP|END while "middle" gives
     * FILL.
     */
    public static int getGravityFromDvmValue(String flagsString) {
        int flags = 0;

        if (flagsString != null) {
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('|');
            splitter.setString(flagsString);

            for (String flagString : splitter) {
                // Lowercasing with Locale.US keeps matching independent of the device locale, so
                // "RIGHT" or "FILL_VERTICAL" still match under a locale with different casing
                // rules for the letter I.
                flagString = flagString.toLowerCase(Locale.US);
                if        (flagString.equals("left")) {
                    flags |= Gravity.START;
                } else if (flagString.equals("right")) {
                    flags |= Gravity.END;
                } else if (flagString.equals("center_horizontal")) {
                    flags |= Gravity.CENTER_HORIZONTAL;
                } else if (flagString.equals("fill_horizontal")) {
                    flags |= Gravity.FILL_HORIZONTAL;
                } else if (flagString.equals("top")) {
                    flags |= Gravity.TOP;
                } else if (flagString.equals("bottom")) {
                    flags |= Gravity.BOTTOM;
                } else if (flagString.equals("center_vertical")) {
                    flags |= Gravity.CENTER_VERTICAL;
                } else if (flagString.equals("fill_vertical")) {
                    flags |= Gravity.FILL_VERTICAL;
                }
            }
        }

        // Default to fill when no flag is given
        if (flags == 0) {
            flags = Gravity.FILL;
        }

        return flags;
    }

    /**
     * Full protocol name of getType(), e.g. "Edit" for NodeType.EDIT and "Unknown" for
     * NodeType.UNKNOWN; updateStylesMapping uses it as the type part of style names.
     */
    public String getTypeString() {
        return getType().getDvmName();
    }

    public abstract NodeType getType();

    public int getIdRef() {
        return mIdRef;
    }

    public Application getApplication() {
        return mApplication;
    }

    public NodesManager getNodesManager() {
        return mApplication.getNodesManager();
    }

    public AbstractNode getParent() {
        return mParent;
    }

    /**
     * Walks upward starting at the parent, so the node itself is never returned even when it
     * matches; gives the nearest match, or null once the root is passed.
     */
    public <T> T getAncestor(Class<T> ancestorClass) {
        AbstractNode ancestor = mParent;
        while(ancestor != null) {
            if (ancestorClass.isInstance(ancestor)) {
                return ancestorClass.cast(ancestor);
            }
            ancestor = ancestor.getParent();
        }
        return null;
    }

    /**
     * Appends node and registers it with the application's NodesManager. Called from the child's
     * constructor, so a node passed here is normally already linked to this parent.
     */
    public final void addChild(final AbstractNode node) {
        mChildren.add(node);
        final NodesManager nodesManager = mApplication.getNodesManager();
        nodesManager.registerNode(node);
    }

    /**
     * Removes the first occurrence of node from mChildren and unregisters it; the removed node
     * keeps its parent link and its own children, which are not unregistered here.
     */
    public final void removeChild(final AbstractNode node) {
        mChildren.remove(node);
        final NodesManager nodesManager = mApplication.getNodesManager();
        nodesManager.unregisterNode(node);
    }

    /**
     * Counts direct children that are instances of cls, so subclasses count too; asking for
     * AbstractNode.class gives the same value as getChildCount().
     */
    public <T> int getChildCount(Class<T> cls) {
        int counter = 0;
        for (AbstractNode child : mChildren) {
            if (cls.isInstance(child)) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Finds items with the class type and with an option of having a condition
     * (a condition could be the visibility for example) with an extension
     * to this classType
     */
    public <T> int getChildCountWithCondition(Class<T> cls, IConditionCallback... conditionCallbacks) {
        // With no callbacks every child of type cls passes, so the result equals
        // getChildCount(cls).
        int counter = 0;
        for (AbstractNode child : mChildren) {
            if (cls.isInstance(child)) {
                boolean conditionsResult = true;

                for (IConditionCallback conditionCallback : conditionCallbacks) {
                    if (!conditionCallback.check(child)) {
                        conditionsResult = false;
                        break;
                    }
                }

                if (conditionsResult) {
                    counter++;
                }
            }
        }

        return counter;
    }

    public final int getChildCount() {
        return mChildren.size();
    }

    /**
     * Out-of-range positions, negative ones included, return null instead of throwing.
     */
    public final AbstractNode getChild(int position) {
        try {
            return mChildren.get(position);
        } catch (IndexOutOfBoundsException ex) {
            return null;
        }
    }

    /**
     * Position counts only children of type cls: with children [Label, Edit, Label],
     * getChild(LabelNode.class, 1) returns the third child. Returns null when fewer than position
     * + 1 such children exist.
     */
    public <T> T getChild(Class<T> cls, int position) {
        int counter = 0;
        for (AbstractNode child : mChildren) {
            if (cls.isInstance(child)) {
                if (counter == position) {
                    return cls.cast(child);
                }
                counter++;
            }
        }

        return null;
    }

    /**
     * Finds a child depending on the class type and a position within that type (for example the id
     * of an item within RowInfoList, which only has a certain number of items),
     * while looking if a certain condition matches depending on a condition callback.
     * @param cls class type of the object to be searched
     * @param position position of the object inside all of the same class type
     * @param conditionCallbacks callback that applies a condition
     * @return an object found with the previous conditions
     */
    public <T> T getChildWithCondition(Class<T> cls, int position, IConditionCallback... conditionCallbacks) {
        // The counter advances only for children that pass every callback, so position is taken
        // among the filtered children; with children [A visible, B hidden, C visible] and a
        // visibility condition, position 1 returns C.
        int counter = 0;
        for (AbstractNode child : mChildren) {
            if (cls.isInstance(child)) {
                boolean conditionsResult = true;

                for (IConditionCallback conditionCallback : conditionCallbacks) {
                    if (!conditionCallback.check(child)) {
                        conditionsResult = false;
                        break;
                    }
                }
                if (conditionsResult) {
                    if (counter == position) {
                        return cls.cast(child);
                    }
                    counter++;
                }
            }
        }

        return null;
    }

    /**
     * Counts children of childNode's runtime class, or of its subclasses, that precede childNode.
     * When childNode is not among them the loop ends without breaking and the result is the number
     * of such children rather than -1.
     */
    public int getChildPosition(AbstractNode childNode) {
        int childPosition = 0;

        final Class<? extends AbstractNode> classNode = childNode.getClass();
        Iterable<? extends AbstractNode> iterableChildren = getChildren(classNode);
        for (AbstractNode child : iterableChildren) {
            if (child == childNode) {
                break;
            }
            ++childPosition;
        }
        return childPosition;
    }

    /**
     * Checks only direct children, comparing by identity.
     */
    public boolean hasChild(AbstractNode childNode) {
        for (AbstractNode child : getChildren()) {
            if (child == childNode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search of the whole subtree; each level checks its direct children by identity
     * before descending.
     */
    public boolean hasChildRecursively(AbstractNode childNode) {
        if (hasChild(childNode)) {
            return true;
        }
        for (AbstractNode child : getChildren()) {
            if (child.hasChildRecursively(childNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param childNode child whose position is searched among the children of the same class
     * @param conditionCallbacks conditions a child must pass to be counted
     * @return the child position if childNode passes all conditionCallbacks, -1 otherwise
     */
    public int getChildPositionWithConditions(AbstractNode childNode, IConditionCallback... conditionCallbacks) {
        // Collects every child of childNode's runtime class that passes all conditions, then gives
        // childNode's place in that list. Example: same-class children [A, B, C] with B failing a
        // condition give 1 for C and -1 for B.
        List<AbstractNode> nodesWithValidatedConditions = new ArrayList<>();

        Iterable<? extends AbstractNode> iterableChildren = getChildren(childNode.getClass());
        for (AbstractNode child : iterableChildren) {
            boolean conditionsResult = true;

            for (IConditionCallback conditionCallback : conditionCallbacks) {
                if (!conditionCallback.check(child)) {
                    conditionsResult = false;
                    break;
                }
            }
            if (conditionsResult) {
                nodesWithValidatedConditions.add(child);
            }
        }

        // Covers both a childNode that fails a condition and one that is not a child of this node;
        // contains compares with equals, the following loop by identity.
        if (nodesWithValidatedConditions.isEmpty() || !nodesWithValidatedConditions.contains(childNode)) {
            return -1;
        }

        int childPosition = 0;
        for (AbstractNode child : nodesWithValidatedConditions) {
            if (child == childNode) {
                break;
            }
            ++childPosition;
        }

        return childPosition;
    }

    /**
     * Filters direct children by the class of the controller their getController returns; a child
     * without a controller never matches because isInstance(null) is false. The Iterable asks
     * mChildren for a new iterator on each use, so it reflects the list at that moment.
     */
    public final <C> Iterable<AbstractNode> getChildrenWithControllerType(final Class<C> type) {
        return new Iterable<AbstractNode>() {
            @Override
            public Iterator<AbstractNode> iterator() {
                return new FilteredIterator<>(mChildren.iterator(), new FilteredIterator.Filter() {
                    @Override
                    public boolean matches(Object value) {
                        final Object controller = ((AbstractNode) value).getController();
                        return type.isInstance(controller);
                    }
                });
            }
        };
    }

    /**
     * All descendants whose controller is an instance of type, in pre-order (a node before its
     * subtree); the node itself is not checked.
     */
    public final <C> List<AbstractNode> getDescendantsWithControllerType(final Class<C> type) {
        ArrayList<AbstractNode> descendants = new ArrayList<>();
        populateDescendantsWithControllerType(type, descendants);
        return descendants;
    }

    /**
     * Recurses into every child whether or not it matched, so matching nodes nested under
     * non-matching ones are still found.
     */
    private <C> void populateDescendantsWithControllerType(final Class<C> type, final ArrayList<AbstractNode>descendants) {
        for (AbstractNode descendant : getChildren()) {
            if (type.isInstance(descendant.getController())) {
                descendants.add(descendant);
            }
            descendant.populateDescendantsWithControllerType(type, descendants);
        }
    }

    /**
     * Position of this node among its parent's children, or -1 for a root.
     */
    public int getIndex() {
        return getIndexFrom(mParent);
    }

    /**
     * Finds the ancestor-or-self that is a direct child of rootNode and returns its index among
     * rootNode's children. Example: for a node at Form > Grid > Edit, getIndexFrom(form) climbs
     * once, stops with parent = form and child = grid, and returns grid's index. Returns -1 when
     * this is a root or rootNode is not an ancestor.
     */
    public int getIndexFrom(AbstractNode rootNode) {
        if (mParent == null) {
            return -1;
        }

        AbstractNode parent = mParent;
        AbstractNode child = this;
        // Each step moves child up to the current parent before parent moves up, so when the loop
        // stops child is the direct child of parent on the path from this node; with rootNode
        // equal to mParent the loop does not run and child stays this.
        for (; parent != rootNode && parent != null; parent = parent.mParent) {
            child = parent;
        }
        if (parent == null)
            return -1;

        return getIndexFromChildren(parent.getChildren(), child);
    }

    /**
     * Identity search; gives -1 when currentChild is no longer in the list, e.g. after removeChild
     * took it out while its parent link stayed set.
     */
    private int getIndexFromChildren(ArrayList<AbstractNode> children, AbstractNode currentChild) {
        int index = 0;
        for (AbstractNode child : children) {
            if (child == currentChild) {
                return index;
            }
            index++;
        }

        return -1;
    }

    /**
     * Index among the parent's children that are instances of this node's runtime class, instances
     * of its subclasses included. With siblings [Edit, Label, Edit] the second Edit gives 1; a
     * root, or a node no longer in its parent's list, gives -1.
     */
    public int getSameTypeIndex() {
        if (mParent == null) {
            return -1;
        }

        Class<?> classNode = getClass();
        int index = 0;
        for (AbstractNode child : mParent.getChildren()) {
            if (classNode.isInstance(child)) {
                if (child == this) {
                    return index;
                }
                index++;
            }
        }

        return -1;
    }

    /**
     * Returns the live list; adding or removing nodes, directly or through constructors or
     * removeChild, while a caller iterates it makes the ArrayList iterator throw
     * ConcurrentModificationException.
     */
    public final ArrayList<AbstractNode> getChildren() {
        return mChildren;
    }

    /**
     * Lazy view over the direct children of the given type; nothing is copied, and the filter runs
     * as the caller iterates.
     */
    public final <T> Iterable<T> getChildren(final Class<T> type) {
        return new Iterable<T>() {
            @Override
            public Iterator<T> iterator() {
                return new FilteredIterator<>(mChildren.iterator(), new FilteredIterator.Filter() {
                    @Override
                    public boolean matches(Object value) {
                        return type.isInstance(value);
                    }
                });
            }
        };
    }

    /**
     * Complement of getChildren(Class): direct children that are not instances of type.
     */
    public final <T> Iterable<AbstractNode> getChildrenNot(final Class<T> type) {
        return new Iterable<AbstractNode>() {
            @Override
            public Iterator<AbstractNode> iterator() {
                return new FilteredIterator<>(mChildren.iterator(), new FilteredIterator.Filter() {
                    @Override
                    public boolean matches(Object value) {
                        return !(type.isInstance(value));
                    }
                });
            }
        };
    }

    /**
     * Returns the single matching descendant, or null when there is none or more than one; the
     * whole subtree is searched first.
     */
    public final <T> T getChildRecursively(Class<T> type) {
        ArrayList<T> children;
        children = getChildrenRecursively(type);
        if (children.size() == 1) {
            return children.get(0);
        } else {
            return null;
        }
    }

    /**
     * Order is not pre-order: all matching direct children come first, then each child's own
     * matches in turn. With children [A, B] where only B and A's child a1 match, the result is [B,
     * a1], whereas getDescendants(type) gives [a1, B].
     */
    public final <T> ArrayList<T> getChildrenRecursively(Class<T> type) {
        ArrayList<T> matchChildren = new ArrayList<>();
        for (T child : getChildren(type)) {
            matchChildren.add(child);
        }

        for (AbstractNode childNode : getChildren()) {
            ArrayList<T> matchChildrenRec = childNode.getChildrenRecursively(type);
            matchChildren.addAll(matchChildrenRec);
        }

        return matchChildren;
    }

    /**
     * Same level-first ordering as the typed version: every direct child first, then each child's
     * own result appended in child order.
     */
    public final ArrayList<AbstractNode> getChildrenRecursively() {
        ArrayList<AbstractNode> matchChildren = new ArrayList<>();
        matchChildren.addAll(getChildren());

        for (AbstractNode childNode : getChildren()) {
            ArrayList<AbstractNode> matchChildrenRec = childNode.getChildrenRecursively();
            matchChildren.addAll(matchChildrenRec);
        }

        return matchChildren;
    }

    /**
     * Pre-order list of every node below this one, this node excluded.
     */
    public final ArrayList<AbstractNode> getDescendants() {
        ArrayList<AbstractNode> descendants = new ArrayList<>();
        populateDescendants(descendants);
        return descendants;
    }

    private void populateDescendants(final ArrayList<AbstractNode>descendants) {
        for (AbstractNode descendant : getChildren()) {
            descendants.add(descendant);
            descendant.populateDescendants(descendants);
        }
    }

    public final <T> List<T> getDescendants(final Class<T> type) {
        ArrayList<T> descendants = new ArrayList<>();
        populateDescendants(type, descendants);
        return descendants;
    }

    /**
     * The unchecked cast is backed by the isInstance test just above it; recursion continues below
     * non-matching nodes.
     */
    private <T> void populateDescendants(final Class<T> type, final ArrayList<T>descendants) {
        for (AbstractNode descendant : getChildren()) {
            if (type.isInstance(descendant)) {
                descendants.add((T)descendant);
            }
            descendant.populateDescendants(type, descendants);
        }
    }

    /**
     * First direct child of type cls in list order, or null.
     */
    public final <T> T getFirstChild(Class<T> cls) {
        for (AbstractNode child : mChildren) {
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
        }
        return null;
    }

    /**
     * Walks the children backward from the end, so the last matching child is found without a full
     * forward scan; null when none matches.
     */
    public final <T> T getLastChild(Class<T> cls) {
        final ListIterator<AbstractNode> iterator = mChildren.listIterator(mChildren.size());
        while (iterator.hasPrevious()) {
            final AbstractNode child = iterator.previous();
            if (cls.isInstance(child)) {
                return cls.cast(child);
            }
        }
        return null;
    }

    /**
     * Builds the complete pre-order list and takes its head, i.e. the first match found
     * depth-first; the whole subtree is traversed even when the first child already matches.
     */
    public final <T> T getFirstDescendant(Class<T> cls) {
        Iterable<T> descendants = getDescendants(cls);

        if (descendants.iterator().hasNext()) {
            return descendants.iterator().next();
        } else {
            return null;
        }
    }

    /**
     * Head of the pre-order list from getDescendantsWithControllerType, or null when that list is
     * empty.
     */
    public final <T> AbstractNode getFirstDescendantWithControllerType(Class<T> cls) {
        List<AbstractNode> descendants = getDescendantsWithControllerType(cls);
        if (descendants.size() > 0) {
            return descendants.get(0);
        } else {
            return null;
        }
    }

    /**
     * Post-order teardown: every descendant's onRemoved runs before this node's, so the
     * controllers of children are told first. The child lists themselves are left unchanged.
     */
    public final void onRecursiveRemoved() {
        for (AbstractNode child : mChildren) {
            child.onRecursiveRemoved();
        }
        onRemoved();
    }

    /**
     * Hook with no base behaviour; subclasses override it.
     */
    public void onAdded() {
    }

    /**
     * Tells the controller, if any, then unregisters this node from the NodesManager; an override
     * drops the unregistration unless it calls super.
     */
    public void onRemoved() {
        if (getController() != null) {
            getController().onRemoved();
        }
        getNodesManager().unregisterNode(this);
    }

    /**
     * Re-applies styles on direct children's controllers only; grandchildren are not reached here,
     * and children without a controller are skipped.
     */
    public void updateStylesChildren() {
        for (AbstractNode child : mChildren) {
            if(child.getController() != null) {
                child.getController().onUpdateStyles();
            }
        }
    }

    /**
     * Does nothing without a controller, the style-map rebuild included. For STYLE the map is
     * rebuilt before the controller re-reads styles, and children are refreshed after their
     * parent, since a child's lookup falls back to ancestors' maps. FOCUS, DIALOG_TYPE and ACTIVE
     * only re-evaluate the pseudo-selectors whose conditions read them. The controller receives
     * the full attribute list last, after all style updates.
     */
    public void onSetAttributes(List<AttributeType> attributes) {
        if (getController() != null) {
            for (AttributeType attribute : attributes) {
                switch (attribute) {
                    case STYLE:
                        updateStylesMapping();
                        getController().onUpdateStyles();
                        updateStylesChildren();
                        break;
                    case FOCUS:
                        getController().onUpdateStyles(StylePseudoSelector.FOCUS);
                        break;
                    case DIALOG_TYPE:
                        getController().onUpdateStyles(
                            StylePseudoSelector.QUERY,
                            StylePseudoSelector.DISPLAY,
                            StylePseudoSelector.INPUT
                        );
                        break;
                    case ACTIVE:
                        getController().onUpdateStyles(StylePseudoSelector.ACTIVE, StylePseudoSelector.INACTIVE);
                        break;
                    default:
                        break;
                }
            }
            
            getController().onSetAttributes(attributes);
        }
    }

    /**
     * Full style refresh of this node's controller only; the style map is not rebuilt here.
     */
    public void onUpdateStyles() {
        if (getController() != null) {
            getController().onUpdateStyles();
        }
    }

    /**
     * Attributes this node type understands; state saving and restoring, both XML writers and
     * resetAttributes iterate this array.
     */
    public abstract AttributeType[] getAttributeTypes();
    /**
     * Base defaults report no attribute set and no value; subclasses override hasAttribute,
     * getAttribute and setAttribute for their own attributes.
     */
    public boolean hasAttribute(AttributeType attr) { return false; }
    public String getAttribute(AttributeType attr) { return null; }
    public void setAttribute(AttributeType attr, String value) {
    }
    /**
     * Appends without looking for an earlier entry of the same name.
     */
    public void setUnknownAttribute(String name, String value) {
        mUnknownAttributes.add(new UnknownAttribute(name, value));
    }

    /**
     * Suffixes written after ':' in style names. mLookup maps each name to its constant, including
     * null for UNKNOWN and "" for UNDEFINED. EVEN, ODD and SUMMARY_LINE are parsed, but this
     * class's getStyleAttributeString has no case for them, so their entries are skipped in its
     * first step.
     */
    public enum StylePseudoSelector {
        UNKNOWN(null),
        UNDEFINED(""),
        FOCUS("focus"),
        QUERY("query"),
        DISPLAY("display"),
        INPUT("input"),
        EVEN("even"),
        ODD("odd"),
        INACTIVE("inactive"),
        ACTIVE("active"),
        MESSAGE("message"),
        ERROR("error"),
        SUMMARY_LINE("summaryLine");


        /**
         * Filled once when the enum is initialised, keyed by the names in the constant
         * declarations; later setDvmName calls leave these keys unchanged.
         */
        private static final HashMap<String, StylePseudoSelector> mLookup = new HashMap<>();
        static {
            for (StylePseudoSelector attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        StylePseudoSelector(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        /**
         * Exact, case-sensitive match. An unmatched name returns UNKNOWN after writing that name
         * into it, so UNKNOWN.getDvmName() reports the most recent unmatched name; for example
         * "hover" yields UNKNOWN whose name then reads "hover".
         */
        public static StylePseudoSelector fromDvmName(String name) {
            StylePseudoSelector item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Rebuilds mPseudoSelectorStyleNodes from the StyleListNode under the application's
     * UserInterfaceNode. Names are tried in this order: for each word w of the style attribute,
     * Type.w and .w; then Type, "*" and "". For an Edit with style "title big" that is Edit.title,
     * .title, Edit.big, .big, Edit, *, and the empty name.
     */
    public void updateStylesMapping() {
        // Apply only for node style (not in StyleListNode)
        if (this instanceof StyleListNode || getAncestor(StyleListNode.class) != null) {
            return;
        }

        // The map is cleared before the UserInterfaceNode and StyleListNode checks, so when either
        // is missing the node ends with no style entries at all.
        if (!mPseudoSelectorStyleNodes.isEmpty()) {
            mPseudoSelectorStyleNodes.clear();
        }

        if (mApplication != null && mApplication.getUserInterfaceNode() != null) {
            // Get current node type
            String nodeType = getTypeString();

            // Get StyleListNode
            StyleListNode styleList = mApplication.getUserInterfaceNode().getFirstChild(StyleListNode.class);
            if (styleList != null) {

                // Get node embedded style attribute String
                String nodeStyleAttribute = getAttribute(AttributeType.STYLE);
                if (nodeStyleAttribute != null) {
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(' ');
                    splitter.setString(nodeStyleAttribute);

                    while (splitter.hasNext()) {
                        // Apply names.pseudoselector and .pseudoselector
                        String nodeStyleName = splitter.next();
                        // SimpleStringSplitter yields empty strings between repeated spaces, e.g.
                        // "a  b" gives "a", "", "b"; this check drops them so no bare "." name is
                        // searched.
                        if (!nodeStyleName.isEmpty()) {
                            applyPseudoSelectorStyleNodes(styleList, nodeType + "." + nodeStyleName, "." + nodeStyleName);
                        }
                    }
                }

                // Type-wide, wildcard and empty-name styles are processed after the
                // style-attribute names, so within each selector's list their attribute nodes come
                // after the named ones.
                applyPseudoSelectorStyleNodes(styleList, nodeType, "*", "");

            }
        }
    }

    /**
     * For each requested name, in the order given, scans every StyleNode of the list and takes
     * those whose AuiName before the first ':' equals it exactly.
     */
    private void applyPseudoSelectorStyleNodes(StyleListNode styleListNode, String... styleNames) {
        for (String styleName : styleNames) {
            for (StyleNode child : styleListNode.getChildren(StyleNode.class)) {
                // Splitting "Edit.title:focus:input" gives ["Edit.title", "focus", "input"], so
                // that entry is filed under both FOCUS and INPUT. Trailing empty parts are dropped
                // by split, so "Edit:" is filed under UNDEFINED.
                String[] splitStyleName = child.getAuiName().split(":");
                // A name made only of colons splits into an empty array, which this check skips.
                if (splitStyleName.length >= 1) {
                    String name = splitStyleName[0]; // Extract name without pseudo selector
                    if (name.equals(styleName)) {

                        if (splitStyleName.length > 1) {

                            // Retrieve pseudo selector for mapping
                            for (int i = 1; i < splitStyleName.length; ++i) {
                                StylePseudoSelector pseudoSelector = StylePseudoSelector.fromDvmName(splitStyleName[i]);
                                addPseudoSelectorAndStyleAttributes(pseudoSelector, child);
                            }

                        } else {
                            // Create style mapping with undefined pseudo selector
                            addPseudoSelectorAndStyleAttributes(StylePseudoSelector.UNDEFINED, child);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the StyleNode's StyleAttributeNode children to the list for pseudoSelector, creating
     * the list on first use; contains keeps an attribute node from being listed twice when several
     * names lead to the same StyleNode.
     */
    private void addPseudoSelectorAndStyleAttributes(StylePseudoSelector pseudoSelector, StyleNode styleNode) {
        if (mPseudoSelectorStyleNodes.containsKey(pseudoSelector)) {
            List<StyleAttributeNode> styleAttributeNodes = mPseudoSelectorStyleNodes.get(pseudoSelector);
            for (StyleAttributeNode styleAttributeNode : styleNode.getChildren(StyleAttributeNode.class)) {
                if (!styleAttributeNodes.contains(styleAttributeNode)) {
                    styleAttributeNodes.add(styleAttributeNode);
                }
            }
        } else {
            List<StyleAttributeNode> styleAttributeNodes = new ArrayList<>();
            for (StyleAttributeNode styleAttributeNode : styleNode.getChildren(StyleAttributeNode.class)) {
                if (!styleAttributeNodes.contains(styleAttributeNode)) {
                    styleAttributeNodes.add(styleAttributeNode);
                }
            }
            mPseudoSelectorStyleNodes.put(pseudoSelector, styleAttributeNodes);
        }
    }

    @Override
    public String getStyleAttributeString(String attributeName) {
        return getStyleAttributeString(attributeName, (Class<?>) null);
    }

    /**
     * Resolution order: first an attribute under a pseudo-selector whose condition holds for this
     * node, then the UNDEFINED entry from the StyleNode with the longest name, then the parent's
     * result. limitParentNode stops the fallback when the direct parent is an instance of it; the
     * parent is queried through the one-argument overload, so the limit does not travel further
     * up.
     */
    public String getStyleAttributeString(String attributeName, Class<?> limitParentNode) {
        // Prepare
        HashMap<StyleAttributeNode, StylePseudoSelector>
            stylePseudoSelectorMap = new HashMap<>();

        // Indexes every mapped attribute node named attributeName by its selector; when one
        // attribute node is listed under several selectors, the map keeps whichever selector was
        // visited last.
        for (StylePseudoSelector pseudoSelector : mPseudoSelectorStyleNodes.keySet()) {
            List<StyleAttributeNode> styleAttributeNodes = mPseudoSelectorStyleNodes.get(pseudoSelector);
            for (StyleAttributeNode styleAttributeNode : styleAttributeNodes) {
                if (styleAttributeNode.getAuiName().equals(attributeName)) {
                    stylePseudoSelectorMap.put(styleAttributeNode, pseudoSelector);
                }
            }
        }

        // 1. Search for pseudo selector adaptings
        for (StyleAttributeNode styleAttributeNode : stylePseudoSelectorMap.keySet()) {
            // The first candidate whose selector condition holds, in HashMap iteration order,
            // supplies the value. Selectors without a case here (UNKNOWN, UNDEFINED, EVEN, ODD,
            // SUMMARY_LINE) stay false and are left to the later steps.
            boolean validPseudoSelector = false;
            switch (stylePseudoSelectorMap.get(styleAttributeNode)) {
                case FOCUS:
                    validPseudoSelector = isFocused();
                    break;
                case QUERY:
                    // When the parent is an IValueContainerNode the dialog type is read from the
                    // parent instead of this node. CONSTRUCT counts as query, DISPLAY_ARRAY as
                    // display, and INPUT, INPUT_ARRAY and CONSTRUCT all count as input.
                    AbstractNode queryNode = (getParent() instanceof IValueContainerNode)? getParent(): this;
                    String dialogType = queryNode.getAttribute(AttributeType.DIALOG_TYPE);
                    validPseudoSelector = (dialogType != null && DialogType.fromDvmName(dialogType) == DialogType.CONSTRUCT);
                    break;
                case DISPLAY:
                    AbstractNode displayNode = (getParent() instanceof IValueContainerNode)? getParent(): this;
                    dialogType = displayNode.getAttribute(AttributeType.DIALOG_TYPE);
                    validPseudoSelector = (dialogType != null && DialogType.fromDvmName(dialogType) == DialogType.DISPLAY_ARRAY);
                    break;
                case INPUT:
                    AbstractNode inputNode = (getParent() instanceof IValueContainerNode)? getParent(): this;
                    dialogType = inputNode.getAttribute(AttributeType.DIALOG_TYPE);
                    validPseudoSelector = (dialogType != null && (DialogType.fromDvmName(dialogType) == DialogType.INPUT_ARRAY ||
                            (DialogType.fromDvmName(dialogType) == DialogType.INPUT) || DialogType.fromDvmName(dialogType) == DialogType.CONSTRUCT));
                    break;
                case ACTIVE:
                    AbstractNode activeNode = (getParent() instanceof IValueContainerNode)? getParent(): this;
                    String active = activeNode.getAttribute(AttributeType.ACTIVE);
                    if (active == null) {
                        active = activeNode.getAttribute(AttributeType.ACTION_ACTIVE);
                    }
                    // Reads active, falling back to actionActive; a null value makes both ACTIVE
                    // and INACTIVE false, any non-zero integer counts as active, and a non-numeric
                    // value makes parseInt throw NumberFormatException.
                    validPseudoSelector = (active != null && (Integer.parseInt(active) != 0));
                    break;
                case INACTIVE:
                    AbstractNode inactiveNode = (getParent() instanceof IValueContainerNode)? getParent(): this;
                    String inactive = inactiveNode.getAttribute(AttributeType.ACTIVE);
                    if (inactive == null) {
                        inactive = inactiveNode.getAttribute(AttributeType.ACTION_ACTIVE);
                    }
                    validPseudoSelector = (inactive != null && (Integer.parseInt(inactive) == 0));
                    break;
                case MESSAGE:
                    // Only MessageNode instances can match MESSAGE or ERROR: a type of "error"
                    // selects ERROR, any other non-null type selects MESSAGE.
                    if (this instanceof MessageNode) {
                        String type = getAttribute(AttributeType.TYPE);
                        validPseudoSelector = (type != null && !type.equals("error"));
                    }
                    break;
                case ERROR:
                    if (this instanceof MessageNode) {
                        String type = getAttribute(AttributeType.TYPE);
                        validPseudoSelector = (type != null && type.equals("error"));
                    }
                    break;
            }

            if (validPseudoSelector) {
                return styleAttributeNode.getAuiValue();
            }
        }

        // 2. Get embedded style
        StyleAttributeNode applicableStyleAttribute = null;
        // Stays null unless an UNDEFINED entry exists; then it holds that entry's value.
        String styleAttributeValue = null;

        // 3. Get Undefined style
        if (stylePseudoSelectorMap.containsValue(StylePseudoSelector.UNDEFINED)) {

            // Search for most accurate mapping
            for (StyleAttributeNode styleAttributeNode : stylePseudoSelectorMap.keySet()) {
                // Among UNDEFINED candidates the one whose StyleNode has the longest AuiName wins,
                // so "Edit.title" (10 characters) beats "Edit" (4), "*" (1) and "" (0); on equal
                // length the first visited is kept.
                if (stylePseudoSelectorMap.get(styleAttributeNode) == StylePseudoSelector.UNDEFINED) {
                    if (applicableStyleAttribute == null) {
                        applicableStyleAttribute = styleAttributeNode;
                    } else {
                        // These casts depend on each mapped attribute node's parent being a
                        // StyleNode; the nodes were taken from StyleNode child lists in
                        // addPseudoSelectorAndStyleAttributes.
                        StyleNode styleNode = (StyleNode)styleAttributeNode.getParent();
                        StyleNode applicableStyleNode = (StyleNode)applicableStyleAttribute.getParent();
                        if (styleNode.getAuiName().length() > applicableStyleNode.getAuiName().length()) {
                            applicableStyleAttribute = styleAttributeNode;
                        }
                    }
                }
            }
        }
        if (applicableStyleAttribute != null) {
            styleAttributeValue = applicableStyleAttribute.getAuiValue();
        }

        // Return
        if (styleAttributeValue == null) {
            // With no own value the search moves to the parent, which repeats the whole process on
            // its own map; at the root, or when the parent matches limitParentNode, the result is
            // null.
            AbstractNode parentNode = getParent();
            if (parentNode != null && (limitParentNode == null || !limitParentNode.isInstance(parentNode))) {
                return getParent().getStyleAttributeString(attributeName);
            } else {
                return null;
            }
        } else {
            return styleAttributeValue;
        }
    }

    /**
     * defaultValue is used only when neither this node nor any ancestor supplies the attribute.
     */
    @Override
    public String getStyleAttributeString(String attributeName, String defaultValue) {
        final String styleAttributeValue = getStyleAttributeString(attributeName);
        if (styleAttributeValue == null) {
            return defaultValue;
        } else {
            return styleAttributeValue;
        }
    }

    /**
     * The resolved value goes through Integer.parseInt, so a value such as "12px" throws
     * NumberFormatException instead of falling back to defaultValue.
     */
    @Override
    public int getStyleAttributeInt(String attributeName, int defaultValue) {
        final String value = getStyleAttributeString(attributeName);
        if (value != null) {
            return Integer.parseInt(value);
        } else {
            return defaultValue;
        }
    }

    /**
     * True for "true" or "yes" in any letter case and for "1"; every other found value, such as
     * "0" or "on", is false. defaultValue applies only when nothing is found.
     */
    @Override
    public boolean getStyleAttributeBool(String attributeName, boolean defaultValue) {
        final String value = getStyleAttributeString(attributeName);
        if (value != null) {
            return (value.toLowerCase(Locale.getDefault()).equals("true")
                    || value.toLowerCase(Locale.getDefault()).equals("yes")
                    || (value.equals("1")));
        } else {
            return defaultValue;
        }
    }

    /**
     * Writes this node and its subtree into state. state["_aui"] holds each set attribute under
     * getDvmAbbrev(), "_unknown" with the unknown attributes, "_children" with the child count,
     * and child bundles under "0".."n-1"; each child bundle carries "_type" (NodeType
     * abbreviation) and "_idRef" plus the "_aui" and "_controller" its own call writes.
     * state["_controller"] is added only when a controller exists.
     */
    public void onSaveInstanceState(Bundle state) {
        Bundle auiBundle = new Bundle();

        // Only attributes for which hasAttribute is true are saved, so a later restore sets only
        // those.
        for (AttributeType attr : getAttributeTypes()) {
            if (hasAttribute(attr)) {
                String value = getAttribute(attr);
                auiBundle.putString(attr.getDvmAbbrev(), value);
            }
        }

        Bundle unknownAttributes = new Bundle();
        // Unknown attributes sharing a name overwrite one another in the Bundle, so only the last
        // value of each name is saved.
        for (UnknownAttribute attr : mUnknownAttributes) {
            unknownAttributes.putString(attr.getName(), attr.getValue());
        }
        auiBundle.putBundle("_unknown", unknownAttributes);

        auiBundle.putInt("_children", mChildren.size());
        int i = 0;
        for (AbstractNode child : mChildren) {
            Bundle childBundle = new Bundle();

            childBundle.putString("_type", child.getType().getDvmAbbrev());
            childBundle.putInt("_idRef", child.getIdRef());

            // The recursive call writes the child's "_aui" and "_controller" into the same bundle
            // that already holds "_type" and "_idRef", so these key names must stay distinct.
            child.onSaveInstanceState(childBundle);
            auiBundle.putBundle(Integer.toString(i), childBundle);

            i++;
        }
        state.putBundle("_aui", auiBundle);

        if (getController() != null) {
            Bundle controllerBundle = new Bundle();
            getController().onSaveInstanceState(controllerBundle);
            state.putBundle("_controller", controllerBundle);
        }
    }

    /**
     * Reverses onSaveInstanceState and expects state to contain the "_aui" bundle it wrote.
     * Attributes go through NodesManager.setNodeAttribute rather than setAttribute; children are
     * recreated in saved order through NodesManager.addNode, which receives the child's
     * "_controller" bundle, and each is then restored recursively. This method does not read
     * state["_controller"] itself; for a child, the parent's loop hands it to addNode.
     */
    public void onRestoreInstanceState(Bundle state) {
        Bundle auiBundle = state.getBundle("_aui");

        for (AttributeType attr : getAttributeTypes()) {
            // Attributes are read back by abbreviation, matching the keys onSaveInstanceState
            // wrote; types without an abbreviation use their full name in both places.
            String value = auiBundle.getString(attr.getDvmAbbrev());
            if (value != null) {
                getNodesManager().setNodeAttribute(this, attr, value);
            }
        }

        // Unknown attributes are replayed through the setNodeAttribute overload that takes the
        // name as a String.
        Bundle unknownBundle = auiBundle.getBundle("_unknown");
        if(unknownBundle != null) {
            for (String attr : unknownBundle.keySet()) {
                getNodesManager().setNodeAttribute(this, attr, unknownBundle.getString(attr));
            }
        }

        // Keys "0" to children-1 must all be present; the saved type is an abbreviation, which
        // NodeType.fromDvmName accepts alongside full names.
        int children = auiBundle.getInt("_children");
        for (int i = 0; i < children; i++) {
            Bundle childBundle = auiBundle.getBundle(Integer.toString(i));
            NodeType type = NodeType.fromDvmName(childBundle.getString("_type"));
            int id = childBundle.getInt("_idRef");

            // The node returned by addNode is restored from its own bundle, so grandchildren are
            // recreated under it in turn.
            AbstractNode child = getNodesManager().addNode(this, type, id, childBundle.getBundle("_controller"));
            child.onRestoreInstanceState(childBundle);
        }
    }

    /**
     * Stores the callback and registers this node with the NodesManager; calling it again replaces
     * the stored callback, which getOnChildrenChangedCallback then returns.
     */
    public void registerForChildrenChanges(final OnChildrenChangedCallback callback) {
        mOnChildrenChangedCallback = callback;
        getNodesManager().registerNodeForChildrenChanges(this);
    }

    public void unregisterFromChildrenChanged() {
        mOnChildrenChangedCallback = null;
        getNodesManager().unregisterNodeFromChildrenChanges(this);
    }

    public OnChildrenChangedCallback getOnChildrenChangedCallback() {
        return mOnChildrenChangedCallback;
    }

    /**
     * Base nodes have no controller, so every controller-forwarding method in this class does
     * nothing unless a subclass overrides this.
     */
    public AbstractController getController() {
        return null;
    }

    /**
     * Name/value pair for an attribute outside AttributeType; used only for XML output and state
     * saving.
     */
    private class UnknownAttribute {
        private final String mName;
        private final String mValue;

        UnknownAttribute(String name, String value) {
            mName = name;
            mValue = value;
        }

        public final String getName() {
            return mName;
        }

        public final String getValue() {
            return mValue;
        }
    }

    /**
     * Same lookup scheme as StylePseudoSelector: "" maps to NORMAL, null to UNKNOWN, and an
     * unmatched name returns UNKNOWN carrying that name.
     */
    public enum WindowType {
        UNKNOWN(null),
        NORMAL(""),
        LEFT("left"),
        RIGHT("right"),
        NAVIGATOR("navigator"),
        POPUP("popup");


        private static final HashMap<String, WindowType> mLookup = new HashMap<>();
        static {
            for (WindowType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        WindowType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static WindowType fromDvmName(String name) {
            WindowType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Unlike most of these enums, UNKNOWN is keyed by "unknown", so null is not in the table:
     * fromDvmName(null) returns UNKNOWN and sets its name to null.
     */
    public enum KeyboardHint {
        UNKNOWN("unknown"),
        DEFAULT("default"),
        NUMBER("number"),
        PHONE("phone"),
        EMAIL("email"),
        URL("url");


        private static final HashMap<String, KeyboardHint> mLookup = new HashMap<>();
        static {
            for (KeyboardHint attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        KeyboardHint(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static KeyboardHint fromDvmName(String name) {
            KeyboardHint item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Constant names double as protocol names, so no lookup table is built.
     */
    public enum VarType {
        UNKNOWN,
        CHAR,
        VARCHAR,
        STRING,
        DATE,
        DATETIME,
        INTERVAL,
        BIGINT,
        INTEGER,
        SMALLINT,
        TINYINT,
        FLOAT,
        SMALLFLOAT,
        DECIMAL,
        MONEY,
        BYTE,
        TEXT,
        BOOLEAN;

        /**
         * Uppercases with the default locale and scans all constants, so "smallfloat" gives
         * SMALLFLOAT and unmatched names give UNKNOWN; a null type throws NullPointerException.
         */
        public static VarType fromDvmName(String type) {
            String s = type.toUpperCase(Locale.getDefault());
            for (VarType bt : values()) {
                if (s.equals(bt.name())) {
                    return bt;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Qualifier words of date and interval types, matched against constant names the same way as
     * VarType.
     */
    public enum PrecisionType {
        UNKNOWN,
        YEAR,
        MONTH,
        DAY,
        HOUR,
        MINUTE,
        SECOND,
        FRACTION;

        public static PrecisionType fromDvmName(String type) {
            String s = type.toUpperCase(Locale.getDefault());
            for (PrecisionType bt : values()) {
                if (s.equals(bt.name())) {
                    return bt;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Parsed form of a varType string: base type, optional start and end qualifiers and
     * precisions. Anything the parse does not set keeps UNKNOWN or -1.
     */
    public static class VariableType {
        private String mDvmName;
        private PrecisionType mQual1 = PrecisionType.UNKNOWN;
        private PrecisionType mQual2 = PrecisionType.UNKNOWN;
        private int mIntegerPrecision = -1;
        private int mDecimalPrecision = -1;
        private VarType mVarType = VarType.UNKNOWN;

        /**
         * Empty type: UNKNOWN with an empty name and no qualifiers or precisions.
         */
        public VariableType() {
            mVarType = VarType.UNKNOWN;
            mDvmName = "";
        }

        /**
         * Uppercases the input, then chooses a parse by pattern: one word, a word with (n), a word
         * with (n,m), or at least four space-separated words. Anything else, such as "INTERVAL
         * DAY(3) TO SECOND", whose second word carries parentheses, leaves the type UNKNOWN.
         */
        public VariableType(String typeFromDvm) {
            mDvmName = typeFromDvm.toUpperCase(Locale.getDefault());

            // Pattern for simple varType
            boolean matchSimpleTypeFormat =
                mDvmName.matches("^(\\w+)$");

            boolean matchSimpleTypeWithPrecisionFormat =
                mDvmName.matches("^(\\w+\\(\\d+\\))$");

            // Needs four words separated by single whitespace characters; anything may follow the
            // fourth, e.g. "(3)".
            boolean matchDatetimeFormat =
                mDvmName.matches("^(\\w+\\s\\w+\\s\\w+\\s\\w+.*)$");

            // The two numbers must be separated by a comma without a space: "DECIMAL(10, 2)"
            // matches none of the patterns and ends as UNKNOWN.
            boolean matchDecimalFormat =
                mDvmName.matches("^(\\w+\\(\\d+,\\d+\\))$");

            String[] stringSplit;

            // A single word such as "INTEGER" maps through VarType; an unmatched word gives
            // UNKNOWN.
            if (matchSimpleTypeFormat) {
                mVarType = VarType.fromDvmName(mDvmName);
            } else if (matchSimpleTypeWithPrecisionFormat || matchDecimalFormat) {
                // Splitting on non-word characters turns "DECIMAL(10,2)" into ["DECIMAL", "10",
                // "2"] (the trailing empty part is dropped), so integer precision is 10 and
                // decimal precision 2; "CHAR(20)" gives ["CHAR", "20"] and leaves decimal
                // precision at -1.
                stringSplit = mDvmName.split("\\W");
                mVarType = VarType.fromDvmName(stringSplit[0]);
                if (stringSplit.length >= 2) {
                    mIntegerPrecision = Integer.parseInt(stringSplit[1]);
                }

                if (stringSplit.length == 3) {
                    mDecimalPrecision = Integer.parseInt(stringSplit[2]);
                }

            } else if (matchDatetimeFormat) {
                // For "DATETIME YEAR TO SECOND" the parts are DATETIME, YEAR, TO, SECOND: qual1 is
                // YEAR and qual2 SECOND; the third word is not checked.
                stringSplit = mDvmName.split(" ");
                mVarType = VarType.fromDvmName(stringSplit[0]);

                mQual1 = PrecisionType.fromDvmName(stringSplit[1]);

                // Turns "FRACTION(3)" into "FRACTION 3", so precisionSplit has two parts: qual2
                // becomes FRACTION and integer precision 3. A plain "SECOND" stays one part and
                // only sets qual2.
                String tmpQual2 = stringSplit[3].replace("(", " ").replace(")", "");
                String[] precisionSplit = tmpQual2.split(" ");

                if (precisionSplit.length == 1) {
                    mQual2 = PrecisionType.fromDvmName(stringSplit[3]);
                } else if (precisionSplit.length == 2) {
                    mQual2 = PrecisionType.fromDvmName(precisionSplit[0]);
                    mIntegerPrecision = Integer.valueOf(precisionSplit[1]);
                }
            } else {
                // protocol typed attribute varType is invalid
                mVarType = VarType.UNKNOWN;
            }
        }

        public PrecisionType getQual1() {
            return mQual1;
        }

        public PrecisionType getQual2() {
            return mQual2;
        }

        public int getIntegerPrecision() {
            return mIntegerPrecision;
        }

        public int getDecimalPrecision() {
            return mDecimalPrecision;
        }

        public VarType getVarType() {
            return mVarType;
        }

        public String getDvmName() {
            return mDvmName;
        }
    }

    /**
     * Digit strings "0", "1" and "2" map to the constants; other values go to UNKNOWN with the
     * name written into it, as in the other lookups.
     */
    public enum FieldOrder {
        UNKNOWN(null),
        UNCONSTRAINED("0"),
        CONSTRAINED("1"),
        FORM("2");


        private static final HashMap<String, FieldOrder> mLookup = new HashMap<>();
        static {
            for (FieldOrder attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        FieldOrder(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static FieldOrder fromDvmName(String name) {
            FieldOrder item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; names use underscores, e.g. "insert_after".
     */
    public enum DndFeedback {
        UNKNOWN(null),
        INSERT("insert"),
        INSERT_AFTER("insert_after"),
        SELECT("select");


        private static final HashMap<String, DndFeedback> mLookup = new HashMap<>();
        static {
            for (DndFeedback attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        DndFeedback(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static DndFeedback fromDvmName(String name) {
            DndFeedback item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Protocol names are short forms such as "avg", "min" and "max"; unmatched names go to UNKNOWN
     * carrying the name.
     */
    public enum AggregateType {
        UNKNOWN(null),
        SUM("sum"),
        AVERAGE("avg"),
        MINIMUM("min"),
        MAXIMUM("max"),
        COUNT("count"),
        PROGRAM("program");


        private static final HashMap<String, AggregateType> mLookup = new HashMap<>();
        static {
            for (AggregateType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        AggregateType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static AggregateType fromDvmName(String name) {
            AggregateType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * createNode passes VERTICAL or HORIZONTAL to BoxNode directly; fromDvmName serves attribute
     * values and sends unmatched names to UNKNOWN.
     */
    public enum Orientation {
        UNKNOWN(null),
        VERTICAL("vertical"),
        HORIZONTAL("horizontal");


        private static final HashMap<String, Orientation> mLookup = new HashMap<>();
        static {
            for (Orientation attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        Orientation(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Orientation fromDvmName(String name) {
            Orientation item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; only the lowercase words "copy", "move" and "none" match.
     */
    public enum DndOperation {
        UNKNOWN(null),
        COPY("copy"),
        MOVE("move"),
        NONE("none");


        private static final HashMap<String, DndOperation> mLookup = new HashMap<>();
        static {
            for (DndOperation attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        DndOperation(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static DndOperation fromDvmName(String name) {
            DndOperation item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; only the lowercase words "none", "up" and "down" match.
     */
    public enum Shift {
        UNKNOWN(null),
        NONE("none"),
        UP("up"),
        DOWN("down");


        private static final HashMap<String, Shift> mLookup = new HashMap<>();
        static {
            for (Shift attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        Shift(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Shift fromDvmName(String name) {
            Shift item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Names are case-sensitive and capitalised, e.g. "DisplayArray"; "" maps to NONE.
     * getStyleAttributeString compares against CONSTRUCT, DISPLAY_ARRAY, INPUT and INPUT_ARRAY.
     */
    public enum DialogType {
        UNKNOWN(null),
        NONE(""),
        INPUT("Input"),
        CONSTRUCT("Construct"),
        DISPLAY_ARRAY("DisplayArray"),
        INPUT_ARRAY("InputArray"),
        DIALOG("Dialog");


        private static final HashMap<String, DialogType> mLookup = new HashMap<>();
        static {
            for (DialogType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        DialogType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static DialogType fromDvmName(String name) {
            DialogType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector over "default" and "traditional".
     */
    public enum UiMode {
        UNKNOWN(null),
        DEFAULT("default"),
        TRADITIONAL("traditional");


        private static final HashMap<String, UiMode> mLookup = new HashMap<>();
        static {
            for (UiMode attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        UiMode(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static UiMode fromDvmName(String name) {
            UiMode item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Protocol values are "no", "yes" and "auto" rather than the constant names.
     */
    public enum ViewType {
        UNKNOWN(null),
        SHOW_NEVER("no"),
        SHOW_ALWAYS("yes"),
        SHOW_IF_NO_EXPLICIT_VIEW("auto");


        private static final HashMap<String, ViewType> mLookup = new HashMap<>();
        static {
            for (ViewType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        ViewType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static ViewType fromDvmName(String name) {
            ViewType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector over "initial", "fixed" and "dynamic".
     */
    public enum SizePolicy {
        UNKNOWN(null),
        INITIAL("initial"),
        FIXED("fixed"),
        DYNAMIC("dynamic");


        private static final HashMap<String, SizePolicy> mLookup = new HashMap<>();
        static {
            for (SizePolicy attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        SizePolicy(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static SizePolicy fromDvmName(String name) {
            SizePolicy item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; "both" is a value of its own, not a combination of the two
     * others.
     */
    public enum ScrollBars {
        UNKNOWN(null),
        NONE("none"),
        VERTICAL("vertical"),
        HORIZONTAL("horizontal"),
        BOTH("both");


        private static final HashMap<String, ScrollBars> mLookup = new HashMap<>();
        static {
            for (ScrollBars attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        ScrollBars(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static ScrollBars fromDvmName(String name) {
            ScrollBars item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; axis names are the single letters "x" and "y".
     */
    public enum Stretch {
        UNKNOWN(null),
        NONE("none"),
        X("x"),
        Y("y"),
        BOTH("both");


        private static final HashMap<String, Stretch> mLookup = new HashMap<>();
        static {
            for (Stretch attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        Stretch(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Stretch fromDvmName(String name) {
            Stretch item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector over "compact" and "normal".
     */
    public enum Spacing {
        UNKNOWN(null),
        COMPACT("compact"),
        NORMAL("normal");


        private static final HashMap<String, Spacing> mLookup = new HashMap<>();
        static {
            for (Spacing attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        Spacing(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Spacing fromDvmName(String name) {
            Spacing item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector; CHILD_START is written "childstart" in one word.
     */
    public enum RuntimeStatus {
        UNKNOWN(null),
        INTERACTIVE("interactive"),
        PROCESSING("processing"),
        CHILD_START("childstart");


        private static final HashMap<String, RuntimeStatus> mLookup = new HashMap<>();
        static {
            for (RuntimeStatus attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        RuntimeStatus(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static RuntimeStatus fromDvmName(String name) {
            RuntimeStatus item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * "" maps to NONE, "asc" and "desc" to the two directions; other names go to UNKNOWN.
     */
    public enum SortType {
        UNKNOWN(null),
        NONE(""),
        ASCENDING("asc"),
        DESCENDING("desc");


        private static final HashMap<String, SortType> mLookup = new HashMap<>();
        static {
            for (SortType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        SortType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static SortType fromDvmName(String name) {
            SortType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Lookup as in StylePseudoSelector over "default", "fixed" and "variable".
     */
    public enum FontPitch {
        UNKNOWN(null),
        DEFAULT("default"),
        FIXED("fixed"),
        VARIABLE("variable");


        private static final HashMap<String, FontPitch> mLookup = new HashMap<>();
        static {
            for (FontPitch attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        FontPitch(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static FontPitch fromDvmName(String name) {
            FontPitch item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }


    /**
     * Values are the digit strings "0", "1" and "2", matched exactly.
     */
    public enum Visibility {
        UNKNOWN(null),
        VISIBLE("0"),
        HIDDEN_BY_PROGRAM("1"),
        HIDDEN_BY_USER("2");

        private static final HashMap<String, Visibility> mLookup = new HashMap<>();
        static {
            for (Visibility attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        Visibility(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static Visibility fromDvmName(String name) {
            Visibility item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Relative sizes given as multipliers of the default text size. There is no UNKNOWN:
     * fromDvmName returns DEFAULT (1.0) for any unmatched name or null.
     */
    public enum FontSize {
        DEFAULT("",1.0f),
        XX_SMALL("xx-small",0.6f),
        X_SMALL("x-small",0.8f),
        SMALL("small",0.9f),
        MEDIUM("medium",1.1f),
        LARGE("large",1.5f),
        X_LARGE("x-large",2.0f),
        XX_LARGE("xx-large",3.0f);


        private static final HashMap<String, FontSize> mLookup = new HashMap<>();
        static {
            for (FontSize attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private final String mDvmName;
        private final float mConstant;

        FontSize(String name, float constant) {
            mDvmName = name;
            mConstant = constant;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public float getConstant() {
            return mConstant;
        }

        /**
         * Example: with a default text size of 14, LARGE gives 1.5 × 14 = 21.
         */
        public float getValue(Context context) {
            final int defaultFontSize = ActivityHelper.getDefaultTextSize(context);
            return mConstant * defaultFontSize;
        }

        public static FontSize fromDvmName(String name) {
            FontSize fontSize = mLookup.get(name);
            if (fontSize != null) {
                return fontSize;
            }
            return DEFAULT;
        }

        /**
         * Inverse of getValue by exact float comparison of value / default: 21 with default 14
         * gives 1.5 and returns LARGE, while 20 gives about 1.43 and falls back to DEFAULT.
         */
        public static FontSize fromValue(Context context, float value) {
            final int defaultFontSize = ActivityHelper.getDefaultTextSize(context);

            for(FontSize fontSize : values()) {
                if (value/defaultFontSize == fontSize.getConstant()) {
                    return fontSize;
                }
            }

            return DEFAULT;
        }
    }

    /**
     * Named colours with their hex values. Both tables are keyed case-insensitively through
     * lowercasing; DEFAULT and BLACK share "#000000", and since BLACK is entered later the hex
     * table maps that value to BLACK.
     */
    public enum Color {
        DEFAULT("","#000000"),
        WHITE("white","#ffffff"),
        BLACK("black","#000000"),
        BLUE("blue","#0000ff"),
        CYAN("cyan","#00ffff"),
        DARKGRAY("darkgray","#a9a9a9"),
        DARKBLUE("darkblue","#00008b"),
        DARKCYAN("darkcyan","#008b8b"),
        DARKMAGENTA("darkmagenta","#8b008b"),
        DARKOLIVE("darkolive","#505000"),
        DARKGREEN("darkgreen","#006400"),
        DARKTEAL("darkteal","#005050"),
        DARKRED("darkred","#8b0000"),
        DARKORANGE("darkorange","#ff8c00"),
        DARKYELLOW("darkyellow","#aaaa00"),
        GREEN("green","#008000"),
        GRAY("gray","#808080"),
        LIGHTGRAY("lightgray","#d3d3d3"),
        LIGHTBLUE("lightblue","#add8e6"),
        LIGHTCYAN("lightcyan","#e0ffff"),
        LIGHTMAGENTA("lightmagenta","#ffc0ff"),
        LIGHTOLIVE("lightolive","#aaaa44"),
        LIGHTGREEN("lightgreen","#90ee90"),
        LIGHTTEAL("lightteal","#33cccc"),
        LIGHTRED("lightred","#ff8080"),
        LIGHTORANGE("lightorange","#ffcc00"),
        LIGHTYELLOW("lightyellow","#ffffe0"),
        MAGENTA("magenta","#ff00ff"),
        OLIVE("olive","#808000"),
        ORANGE("orange","#ffa500"),
        RED("red","#ff0000"),
        TEAL("teal","#008080"),
        YELLOW("yellow","#ffff00"),
        UNKNOWN(null,null);


        /**
         * Public and mutable: fromDvmName writes a custom hex string into UNKNOWN through this
         * field, so UNKNOWN's colour is whichever unlisted hex string was parsed last.
         */
        public String mColorRGB;
        private static final HashMap<String, Color> mLookupNames = new HashMap<>();
        private static final HashMap<String, Color> mLookupRGB = new HashMap<>();
        static {
            // UNKNOWN's null name and null hex value are stored as null keys in the two tables.
            for (Color attr : values()) {
                mLookupNames.put(attr.getDvmName(), attr);
                mLookupRGB.put(attr.getColorRGB(), attr);
            }
        }

        private final String mDvmName;

        Color(String name, String textColorRgb) {
            mDvmName = name;
            mColorRGB=textColorRgb;
        }

        public String getDvmName() {
            return mDvmName;
        }
        public String getColorRGB() {
            return mColorRGB;
        }

        /**
         * Lowercases with the default locale before the lookup; returns null for an unknown name,
         * and a null name throws NullPointerException.
         */
        public static Color fromDvmNameStrict(String name) {
            return mLookupNames.get(name.toLowerCase(Locale.getDefault()));
        }

        public static Color fromRGBStrict(String rgb) {
            return mLookupRGB.get(rgb.toLowerCase(Locale.getDefault()));
        }

        /**
         * Tries the name, then the hex table, then any string ColorHelper.isHexColor accepts, then
         * falls back to BLACK. "Red" gives RED, "#FF0000" gives RED through the hex table, an
         * unlisted hex string returns UNKNOWN carrying it, and "nonsense" gives BLACK.
         */
        public static Color fromDvmName(String name) {
            Color color;
            color = fromDvmNameStrict(name);
            if(color == null) {
                color = fromRGBStrict(name);
            }
            if ((color == null) && (ColorHelper.isHexColor(name))) {
                color = UNKNOWN;
                color.mColorRGB=name;
            }
            if(color == null) {
                color = BLACK;
            }

            return color;
        }

        /**
         * Parses getColorRGB with android.graphics.Color.parseColor into an ARGB int.
         */
        public int getColorId() {
            return android.graphics.Color.parseColor(getColorRGB());
        }

        /**
         * Only the ATTRIBUTE source changes the result, and only for WHITE; every other case
         * parses the stored hex value.
         */
        public int getColorId(StyleHelper.From from) {
            switch (from) {
                case ATTRIBUTE:
                    if (this == WHITE) {
                        // White given as an attribute is rendered as black
                        return android.graphics.Color.parseColor("#000000");
                    }
                    break;
                default:
                    break;
            }
            return android.graphics.Color.parseColor(getColorRGB());
        }
    }

    /**
     * Lookup as in StylePseudoSelector over "left", "center" and "right".
     */
    public enum TextJustify {
        UNKNOWN(null),
        LEFT("left"),
        CENTER("center"),
        RIGHT("right");


        private static final HashMap<String, TextJustify> mLookup = new HashMap<>();
        static {
            for (TextJustify attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        TextJustify(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static TextJustify fromDvmName(String name) {
            TextJustify item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * Has no lookup table or fromDvmName; only the constant-to-name direction exists, e.g. EXTEND
     * is "exset" and NONE is "".
     */
    public enum SelectionMode {
        UNKNOWN(null),
        NONE(""),
        SET("set"),
        UNSET("unset"),
        EXTEND("exset");

        private final String mDvmName;

        SelectionMode(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }
    }

    /**
     * Names are camelCase and matched case-sensitively, e.g. "detailButton"; unmatched names go to
     * UNKNOWN carrying the name.
     */
    public enum AccessoryType {
        UNKNOWN(null),
        CHECKMARK("checkmark"),
        DETAIL_BUTTON("detailButton"),
        DISCLOSURE_INDICATOR("disclosureIndicator");


        private static final HashMap<String, AccessoryType> mLookup = new HashMap<>();
        static {
            for (AccessoryType attr : values()) {
                mLookup.put(attr.getDvmName(), attr);
            }
        }

        private String mDvmName;

        AccessoryType(String name) {
            mDvmName = name;
        }

        public String getDvmName() {
            return mDvmName;
        }

        public void setDvmName(String name) {
            mDvmName = name;
        }

        public static AccessoryType fromDvmName(String name) {
            AccessoryType item = mLookup.get(name);
            if (item == null) {
                item = UNKNOWN;
                item.setDvmName(name);
            }

            return item;
        }
    }

    /**
     * AttributeType is a reference list of all attributes that can be sent by DVM or AuiTree,
     * with their full and abbreviated names.
     */
    public enum AttributeType {
        UNKNOWN(null,null),
        ACCELERATOR_KEY1("acceleratorKey1", "aK1"),
        ACCELERATOR_KEY3("acceleratorKey3", "aK3"),
        ACCELERATOR_NAME("acceleratorName", "aN"),
        ACCELERATOR_NAME2("acceleratorName2", "aN2"),
        ACCELERATOR_NAME3("acceleratorName3", "aN3"),
        ACCELERATOR_NAME4("acceleratorName4", "aN4"),
        ACCESSORY_TYPE("accessoryType", "at"),
        ACTION("action", "an"),
        ACTION_IMAGE("actionImage", "actionImage"),
        ACTION_TEXT("actionText", "actionText"),
        ACTION_ACTIVE("actionActive", "aa"),
        ACTION_ID_REF("actionIdRef", "actionIdRef"),
        ACTIVE("active", "a"),
        AGGREGATE_TEXT("aggregateText", "aTx"),
        AGGREGATE_TYPE("aggregateType", "aTp"),
        AGGREGATE_VALUE("aggregateValue", "aV"),
        ANCHOR("anchor", "anc"),
        AUTO_NEXT("autoNext", "auN"),
        AUTO_SCALE("autoScale", "auS"),
        BLINK("blink", "bl"),
        BOLD("bold", "bo"),
        BORDER("border", "bd"),
        BUFFER_SIZE("bufferSize", "bS"),
        BUILD("build", null),
        BUTTON_TEXT_HIDDEN("buttonTextHidden","bTH"),
        CENTURY("century", "cent"),
        CHAR_LENGTH_SEMANTICS("charLengthSemantics", null),
        CLASS_NAME("className", "cN"),
        CLICKED_CANVAS_ITEM_ID("clickedCanvasItemId", "cCII"),
        CLONE_COLUMNS("cloneColumns","clCol"),
        CLONE_COUNT("cloneCount","clCou"),
        COL_NAME("colName", "colN"),
        COLOR("color", "c"),
        COLOR_CONDITION("colorCondition", null),
        COLUMN_COUNT("columnCount", "colC"),
        COMMENT("comment","cm"),
        COMMENT_LINE("commentLine","cL"),
        COMMENT_LINE_HIDDEN("commentLineHidden","cLH"),
        COMPONENT_TYPE("componentType","cpT"),
        COMPRESS("compress", null),
        COMPRESSION("compression", null),
        CONFIG("config", "cfg"),
        CONTAINER("container","cont"),
        CONTEXT_MENU("contextMenu","cM"),
        COUNT("count", "cnt"),
        CURRENT_COLUMN("currentColumn", "cC"),
        CURRENT_PARENT_ROW("currentParentRow", "cPR"),
        CURRENT_ROW("currentRow", "cR"),
        CURRENT_WINDOW("currentWindow", "cW"),
        CURSOR("cursor","cu"),
        CURSOR2("cursor2","cu2"),
        DATA_TYPE("dataType","dtT"),
        DB_CENTURY("dbCentury","dbC"),
        DB_DATE("dbDate","dbD"),
        DECIMAL_SEPARATOR("decimalSeparator", "dS"),
        DEFAULT_VALUE("defaultValue", null),
        DEFAULT_VIEW("defaultView", "dV"),
        DELIMITERS("delimiters", "dlim"),
        DETAIL_ACTION("detailAction","detailAction"),
        DIALOG_EVENT_TYPE("dialogEventType", "dET"),
        DIALOG_TYPE("dialogType", "dT"),
        DIAMETER("diameter","dia"),
        DIM("dim", null),
        DISCLOSURE_INDICATOR("disclosureIndicator","dI"),
        DIRTY("dirty",null),
        DISABLED("disabled", "d"),
        DND_ACCEPTED("dndAccepted","dnA"),
        DND_BUFFER("dndBuffer","dnB"),
        DND_CAN_COPY("dndCanCopy","dnCC"),
        DND_CAN_MOVE("dndCanMove","dnCM"),
        DND_FEEDBACK("dndFeedback","dnF"),
        DND_ID_REF("dndIdRef","dnIR"),
        DND_MIME_TYPES("dndMimeTypes","dnMT"),
        DND_OPERATION("dndOperation","dnO"),
        DND_REQUIRED_MIME_TYPE("dndRequiredMimeType","dnRMT"),
        DOUBLE_CLICK("doubleClick","dblC"),
        ENCAPSULATION("encapsulation",null),
        ENCODING("encoding",null),
        END_X("endX",  "eX"),
        END_Y("endY",  "eY"),
        ERROR_LINE("errorLine","eL"),
        EXEC("exec",null),
        EXPANDED("expanded","ex"),
        EXPANDED_COLUMN("expandedColumn","exC"),
        EXTENT_DEGREES("extentDegrees","extDg"),
        FIELD_ID("fieldId","fId"),
        FIELD_ID_REF("fieldIdRef","fIdR"),
        FIELD_ORDER("fieldOrder","fO"),
        FIELD_SELECTION("fieldSelection","fS"),
        FILE_NAME("fileName", null),
        FILETRANSFER("filetransfer", null),
        FILL_COLOR("fillColor","fC"),
        FILTER("filter","filter"),
        FOCUS("focus","foc"),
        FOCUS_ON_FIELD("focusOnField","focusOnField"),
        FONT_PITCH("fontPitch","fP"),
        FORM_LINE("formLine","fL"),
        FORMAT("format","fmt"),
        GRID_CHILDREN_IN_PARENT("gridChildrenInParent", "gCIP"),
        GRID_HEIGHT("gridHeight", "gH"),
        GRID_WIDTH("gridWidth", "gW"),
        HAS_CHILDREN("hasChildren","hC"),
        HEIGHT("height", "h"),
        HELP_NUM("helpNum","hNm"),
        HIDDEN("hidden", "hi"),
        HREF("href","href"),
        ID_COLUMN("idColumn", "idC"),
        IMAGE("image", "im"),
        IMAGE_COLLAPSED("imageCollapsed","imCp"),
        IMAGE_COLUMN("imageColumn","imCm"),
        IMAGE_EXPANDED("imageExpanded","imE"),
        IMAGE_LEAF("imageLeaf","imL"),
        INCLUDE("include","inc"),
        INITIALIZER("initializer", null),
        INPUT_WRAP("inputWrap", null),
        INTERFACE_VERSION("interfaceVersion", null),
        IS_HOT_KEY("isHotKey", "isHK"),
        IS_NODE_COLUMN("isNodeColumn","iNC"),
        IS_NULL("isNull","isN"),
        IS_PASSWORD("isPassword","isPw"),
        IS_SYSTEM("isSystem","isS"),
        IS_TREE("isTree","iT"),
        IS_TIMER("isTimer","isTimer"),
        JUSTIFY("justify","j"),
        KEYBOARD_HINT("keyboardHint","kh"),
        MAX_LENGTH("maxLength","mxL"),
        MENU_LINE("menuLine","menL"),
        MESSAGE_LINE("messageLine","msgL"),
        MIN_HEIGHT("minHeight","mnH"),
        MIN_WIDTH("minWidth","mnW"),
        MODULE_NAME("moduleName","modN"),
        MULTI_ROW_SELECTION("multiRowSelection","mRS"),
        NAME("name", "n"),
        NO_ENTRY("noEntry","nE"),
        NO_FILTER("noFilter","noFilter"),
        NODE_ID_REF("nodeIdRef","nId"),
        NOT_NULL("notNull","nN"),
        NOT_EDITABLE("notEditable","notEditable"),
        NUM_ALIGN("numAlign","nA"),
        OFFSET("offset", "off"),
        ORIENTATION("orientation", "or"),
        PAGE_SIZE("pageSize","pgS"),
        PARAM_COUNT("paramCount","parC"),
        PARENT("parent","pa"),
        PARENT_ID_COLUMN("parentIdColumn","pIC"),
        PICTURE("picture","pic"),
        PLACEHOLDER("placeholder","ph"),
        POS_X("posX", "pX"),
        POS_Y("posY", "pY"),
        PROC_ID("procId", null),
        PROC_ID_PARENT("procIdParent","procIdP"),
        PROC_ID_WAITING("procIdWaiting",null),
        PROGRAM("program",null),
        PROMPT_LINE("promptLine","prL"),
        PROTOCOL_VERSION("protocolVersion",null),
        QUERY_EDITABLE("queryEditable","quE"),
        REQUIRED("required","req"),
        RENDERING("rendering","rendering"),
        RETURN_COUNT("returnCount","retC"),
        REVERSE("reverse", "r"),
        ROW("row", null),
        ROW_BOUND("rowBound", null),
        RUNTIME_STATUS("runtimeStatus","rtS"),
        RUNTIME_VERSION("runtimeVersion",null),
        SAMPLE("sample","sam"),
        SCREEN_RECORD("screenRecord","sr"),
        SCROLL("scroll","scr"),
        SCROLL_BARS("scrollBars","scrB"),
        SELECTED("selected","seld"),
        SELECTION("selection","sel"),
        SHIFT("shift","sh"),
        SIZE("size", "si"),
        SIZE_POLICY("sizePolicy","sP"),
        SORT_COLUMN("sortColumn","soC"),
        SORT_TYPE("sortType","soT"),
        SPACING("spacing","spac"),
        SPLITTER("splitter","spl"),
        SQL_DB_NAME("sqlDbName","sqD"),
        SQL_TAB_NAME("sqlTabName","sqT"),
        SQL_TYPE("sqlType","sqTy"),
        START_DEGREES("startDegrees","stD"),
        START_X("startX", "sX"),
        START_Y("startY", "sY"),
        STEP("step","st"),
        STEP_X("stepX","stX"),
        STEP_Y("stepY","stY"),
        STRETCH("stretch","str"),
        STYLE("style","s"),
        TAB_INDEX("tabIndex","tI"),
        TAB_INDEX_RT("tabIndexRt","tr"),
        TAB_NAME("tabName","tN"),
        TAG("tag","ta"),
        TEXT("text","t"),
        THOUSANDS_SEPARATOR("thousandsSeparator","thS"),
        TIMEOUT("timeout","ti"),
        TOUCHED("touched",null),
        TTY_ATTR("ttyAttr","ttA"),
        TYPE("type","ty"),
        UI_MODE("uiMode","uiM"),
        UNDERLINE("underline","ul"),
        UNHIDABLE("unhidable","uh"),
        UNHIDABLE_COLUMNS("unhidableColumns","uhC"),
        UNMOVABLE("unmovable","unm"),
        UNMOVABLE_COLUMNS("unmovableColumns","unmC"),
        UNSIZABLE("unsizable","unsz"),
        UNSIZABLE_COLUMNS("unsizableColumns","unszC"),
        UNSORTABLE("unsortable","unso"),
        UNSORTABLE_COLUMNS("unsortableColumns","unsoC"),
        VALIDATE("validate","vd"),
        VALUE("value","v"),
        VALUE_CHECKED("valueChecked","vC"),
        VALUE_MAX("valueMax","vMax"),
        VALUE_MIN("valueMin","vMin"),
        VALUE_UNCHECKED("valueUnchecked","vU"),
        VAR_TYPE("varType","vt"),
        VERIFY("verify","vfy"),
        VERSION("version","vers"),
        VISIBLE_ID("visibleId","vI"),
        WAITING("waiting",null),
        WANT_FIXED_PAGE_SIZE("wantFixedPageSize","wFP"),
        WANT_RETURNS("wantReturns","wR"),
        WANT_TABS("wantTabs","wT"),
        WIDTH("width", "w"),
        WINDOW_STYLE("windowStyle","wS"),
        WINDOW_TYPE("windowType","wt"),
        XY_LIST("xyList","xyL"),
        FRONT_END_ID("frontEndID",null);


        /**
         * Both the full name and the abbreviation point to the same constant, so "dT" and
         * "dialogType" both give DIALOG_TYPE; null entries are skipped, leaving UNKNOWN without a
         * key.
         */
        private static final HashMap<String, AttributeType> mLookup = new HashMap<>();
        static {
            for (AttributeType attr : values()) {
                final String dvmName = attr.mDvmName;
                if (dvmName != null) {
                    mLookup.put(dvmName, attr);
                }
                final String dvmAbbrev = attr.mDvmAbbrev;
                if (dvmAbbrev != null) {
                    mLookup.put(dvmAbbrev, attr);
                }
            }
        }

        private final String mDvmName;
        private final String mDvmAbbrev;

        private AttributeType(String dvmName, String dvmAbbrev) {
            mDvmName = dvmName;
            mDvmAbbrev = dvmAbbrev;
        }

        public final String getDvmName() {
            return mDvmName;
        }
        /**
         * Falls back to the full name when there is no abbreviation, e.g. BUILD gives "build";
         * onSaveInstanceState and onRestoreInstanceState use this as the Bundle key.
         */
        public final String getDvmAbbrev() {
            return (mDvmAbbrev == null) ? mDvmName : mDvmAbbrev;
        }

        /**
         * Accepts either form; unmatched names, null included, give UNKNOWN, and unlike the
         * smaller enums nothing is written into UNKNOWN.
         */
        public static AttributeType fromDvmName(String name) {
            AttributeType type = mLookup.get(name);
            if (type == null) {
                return UNKNOWN;
            }
            return type;
        }
    }

    /**
     * Node kinds with full and abbreviated protocol names; createNode maps each to its class, and
     * the tables below accept both forms.
     */
    public enum NodeType {
        UNKNOWN(null, null),
        ACTION("Action", "A"),
        ACTION_DEFAULT("ActionDefault", "AD"),
        ACTION_DEFAULT_LIST("ActionDefaultList", "ADL"),
        AGGREGATE("Aggregate", "Ag"),
        BUTTON("Button", "B"),
        BUTTON_EDIT("ButtonEdit", "BE"),
        CANVAS("Canvas", "Cv"),
        CANVAS_ARC("CanvasArc", "CA"),
        CANVAS_CIRCLE("CanvasCircle", "CC"),
        CANVAS_LINE("CanvasLine", "CL"),
        CANVAS_OVAL("CanvasOval", "CO"),
        CANVAS_POLYGON("CanvasPolygon", "CPo"),
        CANVAS_RECTANGLE("CanvasRectangle", "CR"),
        CANVAS_TEXT("CanvasText", "CT"),
        CHECK_BOX("CheckBox", "Ch"),
        COMBO_BOX("ComboBox", "Co"),
        CONFIG("Config", "Cfg"),
        CONNECTION("Connection", null),
        COMPLETER("Completer", "Completer"),
        DATE_EDIT("DateEdit", "DE"),
        DATE_TIME_EDIT("DateTimeEdit", null),
        DEFAULT_ACTIONS("DefaultActions", "DA"),
        DIALOG("Dialog", "D"),
        DIALOG_EVENT("DialogEvent", "DEv"),
        DIALOG_INFO("DialogInfo", "DI"),
        DRAG_DROP_INFO("DragDropInfo", "DDI"),
        EDIT("Edit", "E"),
        FIELD_INFO("FieldInfo", "FI"),
        FOLDER("Folder", "Fl"),
        FORM("Form", "F"),
        FORM_FIELD("FormField", "FF"),
        FUNCTION_CALL("FunctionCall", "FC"),
        FUNCTION_CALL_PARAMETER("FunctionCallParameter", "FCP"),
        GRID("Grid", "Gi"),
        GROUP("Group", "G"),
        H_BOX("HBox", "HB"),
        H_LINE("HLine", "HL"),
        IDLE_ACTION("IdleAction", "IA"),
        IMAGE("Image", "Img"),
        IMAGE_FONTS("ImageFonts", "ImageFonts"),
        IMAGE_FONT("ImageFont", "ImageFont"),
        ITEM("Item", "I"),
        LABEL("Label", "L"),
        LINK("Link", "Li"),
        MATRIX("Matrix", "Ma"),
        MENU("Menu", "M"),
        MENU_ACTION("MenuAction", "MA"),
        MESSAGE("Message", "Msg"),
        PAGE("Page", "P"),
        PHANTOM_COLUMN("PhantomColumn", "PhC"),
        PHANTOM_EDIT("PhantomEdit", "PE"),
        PHANTOM_FORM_FIELD("PhantomFormField", "PFF"),
        PHANTOM_MATRIX("PhantomMatrix", "PMa"),
        PROGRESS_BAR("ProgressBar", "PB"),
        PROPERTY("Property", "Pr"),
        PROPERTY_ARRAY("PropertyArray", "PA"),
        PROPERTY_DICT("PropertyDict", "PD"),
        RADIO_GROUP("RadioGroup", "RG"),
        RECORD_VIEW("RecordView", "RV"),
        RECTANGLE("Rectangle", "Re"),
        ROW_INFO("RowInfo", "RI"),
        ROW_INFO_LIST("RowInfoList", "RIL"),
        SCREEN("Screen", "Scr"),
        SCROLL_AREA("ScrollArea", "SAr"),
        SCROLL_GRID("ScrollGrid", "SGi"),
        SLIDER("Slider", "Sli"),
        SPACER_ITEM("SpacerItem", "SI"),
        SPIN_EDIT("SpinEdit", "SE"),
        STACK("Stack", "Stack"),
        START_MENU("StartMenu", "SM"),
        START_MENU_COMMAND("StartMenuCommand", "SMC"),
        START_MENU_GROUP("StartMenuGroup", "SMG"),
        START_MENU_SEPARATOR("StartMenuSeparator", "SMS"),
        STYLE("Style", "S"),
        STYLE_ATTRIBUTE("StyleAttribute", "SA"),
        STYLE_LIST("StyleList", "SL"),
        TABLE("Table", "Ta"),
        TABLE_ACTION("TableAction", "RA"),
        TABLE_ACTIONS("TableActions", "RAs"),
        TABLE_COLUMN("TableColumn", "TC"),
        TEXT_EDIT("TextEdit", "TxE"),
        TIME_EDIT("TimeEdit", "TiE"),
        TOOL_BAR("ToolBar", "TB"),
        TOOL_BAR_ITEM("ToolBarItem", "TBI"),
        TOOL_BAR_SEPARATOR("ToolBarSeparator", "TBS"),
        TOP_MENU("TopMenu", "TM"),
        TOP_MENU_COMMAND("TopMenuCommand", "TMC"),
        TOP_MENU_GROUP("TopMenuGroup", "TMG"),
        TOP_MENU_SEPARATOR("TopMenuSeparator", "TMS"),
        TREE_INFO("TreeInfo", "TIn"),
        TREE_ITEM("TreeItem", "TIt"),
        USER_INTERFACE("UserInterface", "UI"),
        V_BOX("VBox", "VB"),
        VALUE("Value", "V"),
        VALUE_LIST("ValueList", "VL"),
        WEB_COMPONENT("WebComponent", "WC"),
        WINDOW("Window", "W"),
        XEDIT("XEdit", "XEdit");


        private static final HashMap<String, NodeType> mLookup = new HashMap<>();
        static {
            for (NodeType attr : values()) {
                final String dvmName = attr.mDvmName;
                if (dvmName != null) {
                    mLookup.put(dvmName, attr);
                }
                final String dvmAbbrev = attr.mDvmAbbrev;
                if (dvmAbbrev != null) {
                    mLookup.put(dvmAbbrev, attr);
                }
            }
        }

        private final String mDvmName;
        private final String mDvmAbbrev;

        private NodeType(String name, String abbrev) {
            mDvmName = name;
            mDvmAbbrev = abbrev;
        }

        /**
         * UNKNOWN reports "Unknown", which is not a key in mLookup, so fromDvmName("Unknown")
         * still falls through to UNKNOWN.
         */
        public final String getDvmName() {
            return (mDvmName == null) ? "Unknown" : mDvmName;
        }
        /**
         * Picks the abbreviation, else the full name, else "Unknown": CONNECTION gives
         * "Connection" and EDIT gives "E". onSaveInstanceState stores this under "_type".
         */
        public final String getDvmAbbrev() {
            return (mDvmAbbrev == null) ? (mDvmName == null) ? "Unknown" : mDvmName: mDvmAbbrev;
        }

        public static NodeType fromDvmName(String name) {
            NodeType type = mLookup.get(name);
            if (type == null) {
                return UNKNOWN;
            }
            return type;
        }
    }

    /**
     * Compares the UserInterfaceNode ancestor's focused node with this node, or with the parent
     * when the parent is an IValueContainerNode; a focused FormFieldNode also counts when this
     * node is its first child. Nodes outside a UserInterfaceNode, and the UserInterfaceNode
     * itself, report false.
     */
    public boolean isFocused() {
        final UserInterfaceNode uiNode = getAncestor(UserInterfaceNode.class);
        if (uiNode != null && !(this instanceof UserInterfaceNode)) {
            final AbstractNode focusedNode = uiNode.getFocusedNode();
            final AbstractNode currentNode = (getParent() instanceof IValueContainerNode) ? getParent() : this;
            return ((focusedNode == currentNode)
                    || (focusedNode instanceof FormFieldNode && focusedNode.getChild(0) == this));
        }
        return false;
    }

    /**
     * Produces a UTF-8 XML document whose AuiTree root holds NodesDefault, the default attribute
     * values from defaultToXml, and Nodes, the real subtree from toXml(serializer). Returns an
     * empty string when the serializer reports an IOException.
     */
    public String toXml() {
        final XmlSerializer serializer = Xml.newSerializer();
        try {
            final StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.startDocument("utf-8", false);
            serializer.startTag(null, "AuiTree");
                serializer.startTag(null, "NodesDefault");
                    defaultToXml(serializer);
                serializer.endTag(null, "NodesDefault");
                serializer.startTag(null, "Nodes");
                    toXml(serializer);
                serializer.endTag(null,"Nodes");
            serializer.endTag(null, "AuiTree");
            serializer.flush();
            writer.close();
            return writer.toString();
        } catch (IOException e) {
            Log.e("[CLIENT][MODEL] Unable to create an XML serializer", e);
        }
        return "";
    }

    /**
     * Creates a detached instance of the same type through createNode, called by reflection with
     * null application and null parent, so the temporary node joins no child list and is not
     * registered. Writes one empty element per node with the real idRef and every attribute of
     * getAttributeTypes() as the fresh instance reports it, then recurses into the real children.
     * Child elements follow the closed parent element, so the NodesDefault section is flat rather
     * than nested.
     */
    public void defaultToXml(XmlSerializer serializer) {
        try {
            // Build a fresh node of the same type to serialize its default attribute values
            final Class<?>[] instanceArgs = new Class<?>[] {Object.class, Application.class, int.class,
                    AbstractNode.class};
            Object type;

            // An UNKNOWN type is passed as its type string so createNode takes the UnknownNode
            // branch; any other type is passed as the NodeType itself.
            if (getType() == NodeType.UNKNOWN) {
                type = getTypeString();
            } else {
                type = getType();
            }
            final Method method = AbstractNode.class.getDeclaredMethod("createNode", instanceArgs);
            AbstractNode instance = (AbstractNode)method.invoke(null, type, null, getIdRef(), null);
            // AssertionError is not among the caught exceptions, so a type createNode cannot build
            // propagates out of this method.
            if (instance == null) {
                throw new AssertionError();
            }
            serializer.startTag(null, instance.getTypeString());
                serializer.attribute(null, "idRef", Integer.toString(instance.getIdRef()));
                for (AttributeType attr : instance.getAttributeTypes()) {
                    serializer.attribute(null, attr.getDvmName(), instance.getAttribute(attr));
                }
            serializer.endTag(null, instance.getTypeString());
            for (AbstractNode child : getChildren()) {
                child.defaultToXml(serializer);
            }

        } catch (IOException e) {
            Log.e("[CLIENT][MODEL] Unable to serialize a node", e);
        } catch (NoSuchMethodException e) {
            Log.e(e);
        } catch (InvocationTargetException e) {
            Log.e(e);
        } catch (IllegalAccessException e) {
            Log.e(e);
        }
    }

    /**
     * Writes an element named by the full type name with idRef, each attribute hasAttribute
     * reports (under its full name), then the unknown attributes, then nested child elements.
     * Every attribute must be written before the first child startTag, as XmlSerializer requires.
     */
    public void toXml(XmlSerializer serializer) {
        try {
            serializer.startTag(null, getTypeString());
                serializer.attribute(null, "idRef", Integer.toString(mIdRef));
                // hasAttribute filters out unset attributes, unlike defaultToXml, which writes
                // every attribute type.
                for (AttributeType attr : getAttributeTypes()) {
                    if (hasAttribute(attr)) {
                        serializer.attribute(null, attr.getDvmName(), getAttribute(attr));
                    }
                }
                for (UnknownAttribute attr : mUnknownAttributes) {
                    serializer.attribute(null, attr.getName(), attr.getValue());
                }
                // Children are written inside this element, so the Nodes section mirrors the
                // tree's nesting.
                for (AbstractNode child : getChildren()) {
                    child.toXml(serializer);
                }
            serializer.endTag(null, getTypeString());
        } catch (IOException e) {
            Log.e("[CLIENT][MODEL] Unable to serialize a node", e);
        }
    }

    /**
     * Forwards to this node's controller only; children are not notified here.
     */
    public void onOrientationChanged(){
        if (getController() != null) {
            getController().onOrientationChanged();
        }
    }
    /**
     * Depth-first: true as soon as any descendant reports canTakeFullScreen; this node's own
     * canTakeFullScreen is not consulted.
     */
    public boolean containsFullScreenChild() {
        boolean returnedValue = false;
        for (AbstractNode node : getChildren()) {
            if (node.canTakeFullScreen()) {
                return true;
            } else {
                returnedValue = node.containsFullScreenChild();
                if (returnedValue) {
                    break;
                }
            }
        }
        return returnedValue;
    }

    public boolean canTakeFullScreen(){
        return false;
    }

    /**
     * True when this node is the only non-container AbstractGridLayoutableNode in its page, or in
     * its form when there is no page, not counting its own descendants. Inside a page the owning
     * folder must pass the same test first. Example: a page whose only layoutable nodes are a
     * GridNode and this node gives true, since containers are removed; any second non-container
     * layoutable node gives false.
     */
    public boolean isSingleLayoutableNode() {
        ArrayList<AbstractNode> nodes = new ArrayList<>();
        PageNode pageNode = getAncestor(PageNode.class);
        
        if (pageNode != null) {
            // The page's parent is cast to FolderNode, which throws ClassCastException for any
            // other parent type.
            FolderNode folderNode = (FolderNode) pageNode.getParent();
            if (!folderNode.isSingleLayoutableNode()) {
                return false;
            }

            fillTypeNodesToTargetNode(this, this, AbstractGridLayoutableNode.class, PageNode.class, nodes);
        } else {
            fillTypeNodesToTargetNode(this, this, AbstractGridLayoutableNode.class, FormNode.class, nodes);
        }

        // Remove container nodes from the list
        for (AbstractNode node : (ArrayList<AbstractNode>) nodes.clone()) {
            // The loop walks a clone so removals from nodes do not disturb its own iterator; what
            // remains are the non-container layoutable nodes.
            if (node instanceof FormNode ||
                    node instanceof BoxNode ||
                    node instanceof GridNode ||
                    node instanceof GroupNode ||
                    node instanceof StackNode) {
                nodes.remove(node);
            }
        }

        // Needs exactly one survivor, and that survivor must be this node by identity.
        return (nodes.size() == 1 && nodes.get(0) == this);
    }
    
    /**
     * Climbs from the node toward the first ancestor of class targetNode, collecting typeNode
     * instances. At each level it adds every matching sibling plus the matching descendants of
     * every sibling except the branch being climbed, so the subtree under the target is covered
     * once while rootNode's own descendants are left out. Called on a targetNode it returns at
     * once; the climb expects such an ancestor, since it keeps calling getParent() until one is
     * reached.
     */
    public <T, R> void fillTypeNodesToTargetNode(AbstractNode lastNode, AbstractNode rootNode, Class<T> typeNode, Class<R> targetNode, ArrayList<AbstractNode> nodesList) {
        if(targetNode.isInstance(this)) {
            return;
        } else {
            for (AbstractNode node : getParent().getChildren()) {
                // Skips scanning the branch being climbed: on the first call that branch is
                // rootNode, later it is lastNode's parent, the node this call runs on, whose other
                // subtrees were scanned one level below.
                if (node != rootNode && lastNode != null && lastNode.getParent() != node) {
                    fillChildrenTypeNodes(node, typeNode, nodesList);
                }

                // Siblings are tested themselves even when their subtree was skipped, so matching
                // ancestors on the climbed path, and rootNode, also land in the list.
                if (typeNode.isInstance(node)) {
                    nodesList.add(node);
                }
            }
        }
        getParent().fillTypeNodesToTargetNode(this, rootNode, typeNode, targetNode, nodesList);
    }

    /**
     * Pre-order collection of every descendant of node that is an instance of typeNode; node
     * itself is not tested.
     */
    public <T> void fillChildrenTypeNodes(AbstractNode node, Class<T> typeNode, ArrayList<AbstractNode> nodesList) {
        for (AbstractNode child : node.getChildren()) {
            if(typeNode.isInstance(child)) {
                nodesList.add(child);
            }

            fillChildrenTypeNodes(child, typeNode, nodesList);
        }
    }

    // Combines the layout flags of the descendants: 0x10 wins immediately, 0x20 is accumulated
    protected int getDescendentFlexibleFlags(Orientation orientation) {
        // Example: if one child's grid-width flags carry 0x20 and a grandchild under another child
        // carries 0x10, that child's recursive call returns 0x10 and this level ORs it in, giving
        // 0x30; the early return only ends the level where a direct layoutable child carries 0x10.
        int flags = 0;

        for(AbstractNode child : mChildren) {
            AbstractGridLayoutableNode layoutableNode = null;

            if(child instanceof AbstractGridLayoutableNode) {
                layoutableNode = (AbstractGridLayoutableNode) child;
            } else if(child instanceof IValueContainerNode) {
                layoutableNode = child.getFirstChild(AbstractGridLayoutableNode.class);
            }

            if(layoutableNode != null) {
                final int childFlags;
                // HORIZONTAL reads grid-width flags; any other orientation, UNKNOWN included,
                // reads grid-height flags.
                if (orientation == Orientation.HORIZONTAL) {
                    childFlags = layoutableNode.getGridWidthLayoutFlags();
                } else {
                    childFlags = layoutableNode.getGridHeightLayoutFlags();
                }
                if ((childFlags & 0x10) != 0) {
                    return 0x10;
                } else if ((childFlags & 0x20) != 0) {
                    flags |= 0x20;
                }
            }

            flags |= child.getDescendentFlexibleFlags(orientation);
        }

        return flags;
    }

    /**
     * Looks up this node in the NodesManager's DvmEvents list of added nodes and returns the
     * controller state stored with it, or null when it is not listed.
     */
    public Bundle getRestoreInstanceStateBundle() {
        for(DvmEvents.NodeData nodeData : getNodesManager().getDvmEvents().mAddedNodes) {
            if(nodeData.mNode == this) {
                return nodeData.mControllerState;
            }
        }
        return null;
    }

    /**
     * Nearest proper ancestor whose hasAttribute is true for attributeType; the node itself is not
     * checked, and null means none up to the root.
     */
    public AbstractNode getFirstParentWithAttributeSet(AttributeType attributeType) {
        final AbstractNode parentNode = getParent();
        if (parentNode != null) {
            if (parentNode.hasAttribute(attributeType)) {
                return parentNode;
            }
            return parentNode.getFirstParentWithAttributeSet(attributeType);
        }
        return null;
    }

    /**
     * Pre-order broadcast: this node's controller first, then every descendant in child order.
     */
    public void onRuntimeStatusUpdated(RuntimeStatus runtimeStatus) {
        final AbstractController controller = getController();
        if (controller != null) {
            controller.onRuntimeStatusUpdated(runtimeStatus);
        }

        for (AbstractNode childNode : getChildren()) {
            childNode.onRuntimeStatusUpdated(runtimeStatus);
        }
    }

    /**
     * True when any ancestor is a StackNode; the node itself does not count.
     */
    boolean isInStackedLayout() {
        return (getAncestor(StackNode.class) != null);
    }

    /**
     * Base behaviour only logs at verbose level; subclasses override it.
     */
    public void onNoVMRespond() {
        Log.v("public void onNoVMRespond()");
    }

    /**
     * Example output: { type: Edit, idRef: 12 }.
     */
    @Override
    public String toString() {
        return "{ type: " + getTypeString() + ", idRef: " + String.valueOf(getIdRef()) + " }";
    }

    /**
     * Replays every currently set attribute through onSetAttributes, which rebuilds the style
     * mapping and notifies the controller as if the attributes had just arrived; nothing happens
     * when none is set.
     */
    public final void resetAttributes(){
        ArrayList<AttributeType> appliedAttributes = new ArrayList<>();
        for (AttributeType attributeType : getAttributeTypes()) {
            if(hasAttribute(attributeType)){
                appliedAttributes.add(attributeType);
            }
        }
        if(!appliedAttributes.isEmpty()){
            onSetAttributes(appliedAttributes);
        }
    }

    /**
     * Notifies the controller of a single attribute change without any of the style handling that
     * onSetAttributes performs.
     */
    public void notifyAttributeChanged(AttributeType attributeType){
        if(getController() != null) {
            getController().onSetAttribute(attributeType);
        }
    }
}
