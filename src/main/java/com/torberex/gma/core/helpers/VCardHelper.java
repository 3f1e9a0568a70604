/*
 * Turns a vCard string into Android contact data rows and a display name. buildVCardData runs a
 * vinnie VObjectReader with vCard syntax rules. The anonymous adapter starts taking properties
 * once a top-level VCARD begins, and it stops the parse when any top-level component ends. N and
 * FN put a "name" extra on the caller's Intent. Other properties go through buildContentValueRow,
 * which uses getProperties and getTypes to turn TEL, EMAIL and ADR into ContentValues rows holding
 * the mime type, value, type number and label.
 */
package com.torberex.gma.core.helpers;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.torberex.gma.core.android.Log;
import com.github.mangstadt.vinnie.VObjectParameters;
import com.github.mangstadt.vinnie.VObjectProperty;
import com.github.mangstadt.vinnie.io.Context;
import com.github.mangstadt.vinnie.io.SyntaxRules;
import com.github.mangstadt.vinnie.io.VObjectDataAdapter;
import com.github.mangstadt.vinnie.io.VObjectReader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VCardHelper {

	// Constants
	private final static int TYPE_CUSTOM = 0;
	/**
	 * These and TYPE_CUSTOM are the numbers written to DATA2 when a property's TYPE parameter
	 * matches a key in getTypes.
	 */
	private final static int TYPE_HOME = 1;
	private final static int TYPE_MOBILE = 2;
	private final static int TYPE_WORK = 3;
	private final static int TYPE_OTHER = 7;

	// Methods
	private static HashMap<String, String> getProperties() {
		HashMap<String, String> properties = new HashMap<String, String>();

		// Special properties
		// ====================================================================================
		// Telephone numbers
		properties.put( "TEL", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE );

		// Emails
		properties.put( "EMAIL", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE );

		// Addresses
		properties.put( "ADR", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE );

		return properties;
	}

	/**
	 * All keys are upper case, so callers upper-case the TYPE parameter before looking it up. Like
	 * getProperties, this builds a new map on every call.
	 */
	private static HashMap<String, Integer> getTypes() {
		HashMap<String, Integer> properties = new HashMap<String, Integer>();

		// Special properties
		// ====================================================================================
		// Telephone numbers, Email, Addresses
		properties.put( "CUSTOM", TYPE_CUSTOM );
		properties.put( "HOME", TYPE_HOME );
		properties.put( "MOBILE", TYPE_MOBILE );
		properties.put( "WORK", TYPE_WORK );
		properties.put( "OTHER", TYPE_OTHER );

		return properties;
	}

	/**
	 * Returns null unless mimeType, which is really the vCard property name, is exactly TEL, EMAIL
	 * or ADR. The lookup is case-sensitive, and the caller drops every other property.
	 */
	private static ContentValues buildContentValueRow( String mimeType, String value, String type, String label ) {
		Log.v( "private ContentValues buildContentValueRow(mimeType='", mimeType, "', value='", value, "', type='", type, "', label='", label, "')" );

		HashMap<String, String> properties = getProperties();
		HashMap<String, Integer> types = getTypes();

		ContentValues row = new ContentValues();

		if( properties.containsKey( mimeType ) ) {
			row.put( ContactsContract.Data.MIMETYPE, properties.get( mimeType ) );

			// Special IF for each field
			if( mimeType.equals( "ADR" ) ) {
				String separator = ";";
				// For example ";;12 Main St;Springfield;;12345;" splits to "", "", "12 Main St",
				// "Springfield", "", "12345". The empty parts are removed and the rest are joined
				// as "12 Main St Springfield 12345".
				String[] splitValues = value.split( separator );
				List<String> list = new LinkedList<>( Arrays.asList( splitValues ) );
				list.removeAll( Collections.singleton( "" ) );

				row.put( ContactsContract.Data.DATA1, TextUtils.join( " ", list ) );
			}
			else {
				row.put( ContactsContract.Data.DATA1, value );
			}

			// Optional elements
			if( type != null && types.containsKey( type.toUpperCase( Locale.ROOT ) ) ) {
				row.put( ContactsContract.Data.DATA2, types.get( type.toUpperCase( Locale.ROOT ) ) );
			}

			if( label != null ) {
				row.put( ContactsContract.Data.DATA3, label );
			}

			return row;
		}

		return null;
	}

	public static ArrayList<ContentValues> buildVCardData( final Intent intent, String vCardString ) {
		Log.v( "public buildVCardData(intent='", intent, "', vCardString='", vCardString, "')" );

		Reader reader = new StringReader( vCardString );
		SyntaxRules rules = SyntaxRules.vcard();

		VObjectReader vobjectReader = new VObjectReader( reader, rules );

		final ArrayList<ContentValues> propertiesArrayList = new ArrayList<ContentValues>();

		try {
			vobjectReader.parse( new VObjectDataAdapter() {
				// This is set when the top-level VCARD begins and is never cleared, so properties
				// read before that point are ignored.
				private boolean inVCard = false;

				@Override
				public void onComponentBegin( String name, Context context ) {
					Log.v( "public void onComponentBegin(name='", name, "', context='", context, "')" );

					if( context.getParentComponents().isEmpty() && "VCARD".equals( name ) ) {
						inVCard = true;
					}
				}

				@Override
				public void onComponentEnd( String name, Context context ) {
					Log.v( "public void onComponentEnd(name='", name, "', context='", context, "')" );

					//component ended
					if( context.getParentComponents().isEmpty() ) {
						//no more VCARDs can be parsed after this point, so stop
						context.stop();
					}
				}

				@Override
				public void onProperty( VObjectProperty property, Context context ) {
					Log.v( "public void onProperty(property='", property, "', context='", context, "')" );

					if( inVCard ) {
						ContentValues row;
						String name = property.getName();
						String value = property.getValue();
						VObjectParameters parameters = property.getParameters();
						Map<String, List<String>> map = parameters.getMap();

						if( name.equals( "N" ) ) {
							String separator = ";";
							// For example "Doe;John;;;" splits to "Doe", "John", because split
							// drops trailing empty strings. The name then becomes "John Doe".
							String[] splitValues = value.trim().split( separator );

							// A value such as ";;" splits to an empty array, so no name is set.
							if( splitValues.length == 0 ) {
								// No name parts to extract
							}
							else if( splitValues.length == 1 ) {
								intent.putExtra( "name", splitValues[0] );
							}
							else {
								intent.putExtra( "name", splitValues[1] + " " + splitValues[0] );
							}
						}
						else if( name.equals( "FN" ) ) {
							// FN and N both write the same extra, so whichever comes last in the
							// card wins.
							intent.putExtra( "name", value );
						}
						else {
							// Optional fields ("type" and "label")
							String type = null;
							String label = null;

							if( map.containsKey( "TYPE" ) ) {
								// Only the first value of a multi-valued parameter is used.
								type = map.get( "TYPE" ).get( 0 );
							}

							if( map.containsKey( "LABEL" ) ) {
								label = map.get( "LABEL" ).get( 0 );
							}

							row = buildContentValueRow( name, value, type, label );

							if( row != null ) {
								propertiesArrayList.add( row );
							}
						}

						System.out.println( property.getName() + " = " + property.getValue() );
					}
				}
			} );

			vobjectReader.close();
		} catch( IOException e ) {
			e.printStackTrace();
			// A read failure discards the rows gathered so far. Any name already put on the Intent
			// stays there.
			return null;
		}

		// Callers get null rather than an empty list when no row was built, even if a name was set
		// on the Intent.
		if( propertiesArrayList.isEmpty() ) {
			return null;
		}
		else {
			return propertiesArrayList;
		}
	}
}
