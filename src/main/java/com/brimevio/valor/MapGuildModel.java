/*
 * Declares the guild properties used by map data: guild id, name and total points. Each is added
 * on top of the superclass's key mapping and default types.
 */
package com.brimevio.valor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MapGuildModel extends UpdatedModel
{

	private static final long serialVersionUID = -1479328024363862710L;
	
	private Map<String, Object> PROPERTIES;
	private static Map<String, String> MAPPING;
	
	public static final String GUILD_ID = "mGuildId";
	public static final String NAME = "mGuildName";
	public static final String TOTAL_POINTS = "mTotalPoints";
	
	@Override
	public Map<String, String> mapping() 
	{
		// MAPPING is static, so it is built once and shared by every instance. PROPERTIES is built
		// once per instance.
		if( MAPPING == null )
		{
			Map<String, String> aMap = new HashMap<String, String>();

			// get mapping from our superclass
			aMap.putAll( super.mapping() );	
			
			// Links each property name to its source key.
			aMap.put( GUILD_ID, "gid" );
			aMap.put( NAME, "name" );
			aMap.put( TOTAL_POINTS, "total_points" );

			MAPPING = Collections.unmodifiableMap( aMap );	
		}

		return MAPPING;
	}
	
	@Override
	public Map<String, Object> propertyTypes() 
	{
		if( PROPERTIES == null )
		{
			Map<String, Object> aMap = new HashMap<String, Object>();

			// copy properties from our superclass
			aMap.putAll( super.propertyTypes() );	

			// Default values set each property's type: strings for id and name, an integer for
			// points.
			aMap.put( GUILD_ID, "" );
			aMap.put( NAME, "" );
			aMap.put( TOTAL_POINTS, 0 );

			PROPERTIES = Collections.unmodifiableMap( aMap );	
		}

		return PROPERTIES;
	}
	
	

}
