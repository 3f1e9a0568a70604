/*
 * Parses a text command format one character at a time and drives a Handler that builds, updates
 * and removes nodes of a tree. parse runs a pushdown state machine: a LinkedList of State values
 * acts as a stack, and its last entry decides how the current character is read. The helper
 * methods turn each completed token into Handler calls. mToken collects the current token, while
 * mCurrentNode, mCurrentNodeName and mCurrentAttributeName carry context between those calls, so
 * the parent of a new node and the node that receives attributes depend on the order in which
 * tokens arrive.
 */
package com.torberex.gma.client;

import com.torberex.gma.client.model.AbstractNode;
import com.torberex.gma.core.android.Log;

import java.util.LinkedList;

public class Parser
{

	// Constants
	private static final int TOKEN_BUFFER_LENGTH = 256;

	// Intermediate variables to build all the components of the tree.
	private StringBuilder mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
	/**
	 * Set together with every ERROR result and read through getError; FINISHED and PENDING leave
	 * the previous message in place.
	 */
	private String mError = "";
	private String mCurrentAttributeName	= "";
	private String mCurrentNodeName			= "";
	/**
	 * Parent for newly added nodes and target of attribute values: newNode moves it down to the
	 * node it creates, endNode moves it up to that node's parent. ERROR and FINISHED reset it to
	 * null, PENDING keeps it.
	 */
	private AbstractNode mCurrentNode			= null;
	private Handler mNodeHandler							= null;


	/**
	 * Used to inform the class calling the parser that it must create a node.
	 */
	public interface Handler
	{
		/**
		 * type is an AbstractNode.NodeType when the name is recognised, otherwise the raw node
		 * name String; id is the parsed id, or AbstractNode.INTERNAL_NODE_ID_START when the id
		 * token is empty.
		 */
		AbstractNode addNode(AbstractNode parent, Object type, int id);

		void           removeNode(AbstractNode node);

		AbstractNode getNode(int idRef);

		/**
		 * key is an AbstractNode.AttributeType when the name is recognised, otherwise the raw
		 * attribute name String.
		 */
		void           setNodeAttribute(AbstractNode node, Object key, String value);
	}

	/**
	 * Each value is one expectation on the parse stack; several states replace themselves in place
	 * with the state that must follow.
	 */
	private enum State
	{
		SKIP_WHITE_SPACES, ENTER_BLOCK, LEAVE_BLOCK,

		APPEND_NODE_ID, REMOVE_NODE_ID, UPDATE_NODE_ID,

		COMMAND_NAME, COMMAND_ID, END_OF_COMMAND, OPERATION_NAME, NODE_NAME, NODE_ID, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE_DATA, SPECIAL_CHAR, COMMAND_META,

		OPERATION_LIST, ATTRIBUTE_LIST, NODE_LIST
	}

	private enum Keyword
	{
		OM, APPEND_NODE, UPDATE_NODE, REMOVE_NODE, META, UNKNOWN
	}

	public enum ParseResult
	{
		ERROR, FINISHED, PENDING
	}

	public Parser(Handler handler)
	{
		Log.v("public Parser(handler='", handler, "')");
		mNodeHandler = handler;
	}


	/**
	 * Returns FINISHED once an om command is closed by a newline, ERROR (with getError set) on the
	 * first unexpected character, and PENDING if the content runs out first. The state stack is
	 * local, so each call starts again at COMMAND_NAME.
	 */
	public ParseResult parse(String content)
	{
		Log.v("public ParseResult parse(content='", content, "')");
		// Variables used to iterate over content.
		boolean endContent = false;
		int currentIdx = 0;
		char currentChar = '\0';
		LinkedList<State> stateList = new LinkedList<State>();
		// False means the character that ended a token is not consumed and is read again by the
		// next state; for "om{" the '{' ends COMMAND_NAME, ends COMMAND_ID with an empty id, and
		// is finally consumed by ENTER_BLOCK.
		boolean incrementChar = true;

		// Add the first state.
		stateList.add(State.COMMAND_NAME);
		mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);

		while (!endContent)
		{
			endContent = (content.length() == currentIdx);

			if (!endContent)
			{
				// Get the char to process...
				currentChar = content.charAt(currentIdx);

				// Skip all the useless chars.
				if ((mToken.length() == 0) //
						&& ((currentChar == ' ') || (currentChar == '\\') || (currentChar == '\n') || (currentChar == '\r')) //
						&& (stateList.getLast() != State.END_OF_COMMAND) //
						&& (stateList.getLast() != State.ATTRIBUTE_VALUE_DATA) //
						&& (stateList.getLast() != State.SPECIAL_CHAR))
				{
					// Spaces, backslashes and line breaks are dropped only between tokens. Inside
					// a quoted value, after an escape backslash, or while END_OF_COMMAND waits for
					// its newline, they are handled by the state instead.
					incrementChar = true;
				}
				else
				{
					incrementChar = true;
					switch (stateList.getLast())
					{
					case COMMAND_NAME:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							Keyword keyword = getTokenKeyword();

							switch (keyword)
							{
							case OM:
								stateList.addLast(State.COMMAND_ID);
								break;
							case META:
								stateList.addLast(State.COMMAND_META);
								break;
							default:
								mError = "Parsing error in COMMAND_NAME: unknown command at " + currentIdx;
								mCurrentNode = null;
								return ParseResult.ERROR;
							}
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
						}
						break;

					case COMMAND_ID:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							// The command id token is dropped. COMMAND_ID becomes OPERATION_LIST,
							// and ENTER_BLOCK on top demands the '{' that opens the list.
							stateList.set(stateList.size() - 1, State.OPERATION_LIST);
							stateList.addLast(State.ENTER_BLOCK);
						}
						break;

					case END_OF_COMMAND:
						// Any other character is ignored until the newline arrives.
						if (currentChar == '\n')
						{
							stateList.removeLast();
							mCurrentNode = null;
							return ParseResult.FINISHED;
						}
						break;

					case OPERATION_LIST:
						if (currentChar == '{')
						{
							stateList.addLast(State.OPERATION_NAME);
						}
						else if (currentChar == '}')
						{
							stateList.set(stateList.size() - 1, State.END_OF_COMMAND);
						}
						else
						{
							mError = "Parsing error in OPERATION_LIST: expecting char '{' or '}' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					case OPERATION_NAME:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							// Leave after processing the operation
							stateList.set(stateList.size() - 1, State.LEAVE_BLOCK);

							Keyword keyword = getTokenKeyword();

							switch (keyword)
							{
							case APPEND_NODE:
								stateList.addLast(State.APPEND_NODE_ID);
								break;
							case REMOVE_NODE:
								stateList.addLast(State.REMOVE_NODE_ID);
								break;
							case UPDATE_NODE:
								stateList.addLast(State.UPDATE_NODE_ID);
								break;
							default:
								break;
							}
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
						}
						break;

					case APPEND_NODE_ID:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							// The token must be a decimal int; a letter or an empty token makes
							// Integer.parseInt throw out of parse. The node found becomes the
							// parent of the node appended next.
							setCurrentNode(Integer.parseInt(mToken.toString()));
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							stateList.set(stateList.size() - 1, State.NODE_NAME);
						}
						break;

					case REMOVE_NODE_ID:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							int nodeId = Integer.parseInt(mToken.toString());
							// No block follows a removal, so popping this state leaves the
							// operation's LEAVE_BLOCK waiting for '}'.
							mNodeHandler.removeNode(mNodeHandler.getNode(nodeId));
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							stateList.removeLast();
						}
						break;

					case UPDATE_NODE_ID:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							setCurrentNode(Integer.parseInt(mToken.toString()));
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							// An update takes an attribute list only, with no child nodes, and
							// ENTER_BLOCK first requires its '{'.
							stateList.set(stateList.size() - 1, State.ATTRIBUTE_LIST);
							stateList.addLast(State.ENTER_BLOCK);
						}
						break;

					case NODE_NAME:
						// Only node names accept '_'; other tokens stop at it.
						if (Character.isLetterOrDigit(currentChar) || (currentChar == '_'))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							setCurrentNodeName(mToken.toString());
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							stateList.set(stateList.size() - 1, State.NODE_ID);
						}
						break;

					case NODE_ID:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							// An empty id is passed to the handler as AbstractNode.INTERNAL_NODE_ID_START.
							newNode(mToken.toString());
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							// The stack top is now ENTER_BLOCK, ATTRIBUTE_LIST, ENTER_BLOCK,
							// NODE_LIST. For "om 1 {{an 7 button 12 {{text "Hi"}} {}}}" and a
							// newline, node 12 is added under node 7, "{{text "Hi"}}" sets its
							// attribute, "{" opens the child list, the next "}" ends node 12, and
							// the last two braces close the operation and the command.
							stateList.set(stateList.size() - 1, State.NODE_LIST);
							stateList.addLast(State.ENTER_BLOCK);
							stateList.addLast(State.ATTRIBUTE_LIST);
							stateList.addLast(State.ENTER_BLOCK);
						}
						break;

					case NODE_LIST:
						if (currentChar == '{')
						{
							// Each child is wrapped in its own braces: NODE_NAME reads the child,
							// and the LEAVE_BLOCK below it takes the wrapper's closing '}'.
							stateList.addLast(State.LEAVE_BLOCK);
							stateList.addLast(State.NODE_NAME);
						}
						else if (currentChar == '}')
						{
							// Closing the list means the node is complete, so later siblings
							// attach to its parent.
							endNode();
							stateList.removeLast();
						}
						else
						{
							mError = "Parsing error in NODE_LIST: expecting char '{' or '}' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					case ATTRIBUTE_LIST:
						if (currentChar == '{')
						{
							// Each attribute is wrapped in braces, as in {text "Hi"}; a '}' here
							// closes the whole attribute list instead.
							stateList.set(stateList.size() - 1, State.ATTRIBUTE_NAME);
						}
						else if (currentChar == '}')
						{
							stateList.removeLast();
						}
						else
						{
							mError = "Parsing error in ATTRIBUTE_NAME: expecting char '{' or '}' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					case ATTRIBUTE_NAME:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							incrementChar = false;
							setCurrentAttributeName(mToken.toString());
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							stateList.set(stateList.size() - 1, State.ATTRIBUTE_VALUE);
						}
						break;

					case ATTRIBUTE_VALUE:
						if (currentChar == '"')
						{
							stateList.set(stateList.size() - 1, State.ATTRIBUTE_VALUE_DATA);
						}
						else
						{
							mError = "Parsing error in ATTRIBUTE_VALUE: expecting char '\"' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					case ATTRIBUTE_VALUE_DATA:
						if (currentChar == '\\')
						{
							// The escape is pushed on top, so this state resumes after one escaped
							// character.
							stateList.addLast(State.SPECIAL_CHAR);
						}
						else if (currentChar == '"')
						{
							setCurrentAttributeValue(mToken.toString());
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							// After the closing quote, LEAVE_BLOCK requires the '}' of this
							// attribute, then ATTRIBUTE_LIST accepts the next '{' or the closing
							// '}'.
							stateList.set(stateList.size() - 1, State.ATTRIBUTE_LIST);
							stateList.addLast(State.LEAVE_BLOCK);
						}
						else
						{
							mToken.append(currentChar);
						}
						break;

					case SPECIAL_CHAR:
						if (currentChar == 'n')
						{
							mToken.append('\n');
						}
						else if (currentChar == 'r')
						{
							mToken.append('\r');
						}
						else if (currentChar == 't')
						{
							mToken.append('\t');
						}
						else if (currentChar == 'f')
						{
							mToken.append('\f');
						}
						else if (currentChar == '"')
						{
							mToken.append('\"');
						}
						else if (currentChar == '\\')
						{
							mToken.append('\\');
						}
						else
						{
							mError = "Parsing error in SPECIAL_CHAR: expecting a special char in " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						// Only the six escapes above are accepted; any other escaped character is
						// an ERROR.
						stateList.removeLast();
						break;

					case COMMAND_META:
						if (Character.isLetterOrDigit(currentChar))
						{
							mToken.append(currentChar);
						}
						else
						{
							// The meta name is treated as a node name, followed by an id and a
							// body parsed like an appended node. Here the delimiter is consumed,
							// because incrementChar stays true.
							setCurrentNodeName(mToken.toString());
							mToken = new StringBuilder(TOKEN_BUFFER_LENGTH);
							stateList.set(stateList.size() - 1, State.NODE_ID);
						}
						break;

					case SKIP_WHITE_SPACES:
						if ((currentChar == ' ') || (currentChar == '\\') || (currentChar == '\n'))
						{
							incrementChar = true;
						}
						else
						{
							stateList.removeLast();
						}
						break;

					case ENTER_BLOCK:
						if (currentChar == '{')
						{
							stateList.removeLast();
						}
						else
						{
							mError = "Parsing error in ENTER_BLOCK: expecting char '{' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					case LEAVE_BLOCK:
						if (currentChar == '}')
						{
							stateList.removeLast();
						}
						else
						{
							mError = "Parsing error in LEAVE_BLOCK: expecting char '}' at " + currentIdx;
							mCurrentNode = null;
							return ParseResult.ERROR;
						}
						break;

					default:
						break;
					}
				}

				if (incrementChar)
				{
					currentIdx++;
				}
			}
		}
		// Reached only when every character has been read without FINISHED or ERROR.
		return ParseResult.PENDING;
	}

	/**
	 * Maps the current token to a keyword, accepting both short and long operation names ("an" or
	 * "appendNode"); any other text, including an empty token, gives UNKNOWN.
	 */
	private Keyword getTokenKeyword()
	{
		String str = mToken.toString();

		if (str.equals("om"))
		{
			return Keyword.OM;
		}
		else if (str.equals("an") || str.equals("appendNode"))
		{
			return Keyword.APPEND_NODE;
		}
		else if (str.equals("un") || str.equals("updateNode"))
		{
			return Keyword.UPDATE_NODE;
		}
		else if (str.equals("rn") || str.equals("removeNode"))
		{
			return Keyword.REMOVE_NODE;
		}
		else if (str.equals("meta"))
		{
			return Keyword.META;
		}
		else
		{
			return Keyword.UNKNOWN;
		}
	}

	private void setCurrentNode(int idRef)
	{
		Log.v("private void setCurrentNode(idRef='", idRef, "')");
		mCurrentNode = mNodeHandler.getNode(idRef);
	}

	private void setCurrentNodeName(String name)
	{
		Log.v("private void setCurrentNodeName(name='", name, "')");
		mCurrentNodeName = name;
	}

	/**
	 * The new node is added under mCurrentNode and then becomes mCurrentNode, so its attributes
	 * and children attach to it until endNode.
	 */
	private void newNode(String idRef)
	{
		int id;

		if (!idRef.isEmpty())
		{
			id = Integer.parseInt(idRef);
		}
		else
		{
			id = AbstractNode.INTERNAL_NODE_ID_START;
		}

		AbstractNode n;
		AbstractNode.NodeType type = AbstractNode.NodeType.fromDvmName(mCurrentNodeName);
		if (type == AbstractNode.NodeType.UNKNOWN)
		{
			Log.w("[CLIENT] The node '" + mCurrentNodeName + "' is unknown");

			n = mNodeHandler.addNode(mCurrentNode, mCurrentNodeName, id);
		}
		else
		{
			n = mNodeHandler.addNode(mCurrentNode, type, id);
		}
		mCurrentNode = n;
	}

	private void endNode()
	{
		Log.v("private void endNode()");
		// Requires a non-null current node, and so a preceding newNode in the same nesting.
		mCurrentNode = mCurrentNode.getParent();
	}

	public void setCurrentAttributeName(String name)
	{
		Log.v("public void setCurrentAttributeName(name='", name, "')");
		mCurrentAttributeName = name;
	}

	private void setCurrentAttributeValue(String value)
	{
		Log.v("private void setCurrentAttributeValue(value='",value,"')");
		// The value goes to mCurrentNode under the last attribute name read; unrecognised names
		// are logged and passed on as raw strings.
		AbstractNode.AttributeType type = AbstractNode.AttributeType.fromDvmName(mCurrentAttributeName);
		if (type == AbstractNode.AttributeType.UNKNOWN)
		{
			Log.w("Node '" + mCurrentNodeName + "': The attribute '" + mCurrentAttributeName + "' is unknown");

			mNodeHandler.setNodeAttribute(mCurrentNode, mCurrentAttributeName,value);
		}
		else
		{
			mNodeHandler.setNodeAttribute(mCurrentNode, type, value);
		}
	}

	public String getError()
	{
		return mError;
	}
}
