/*
 * Loads a string table from a resource: a short count, then UTF strings read until end of file.
 * Slots past the last string read stay null. More strings than the count, a missing resource or
 * any read error prints the trace and returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;

public final class ResourceStringLoader
{
	public final String[] loadStrings( String resFileName )
	{
		String[] listString = null;

		try
		{
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( resFileName ) );
			System.out.println("resFileName == " + resFileName);
			listString = new String[ dis.readShort() ];

			int i = 0;
			while ( true )
			{
				try
				{
					listString[ i++ ] = dis.readUTF();
				}
				catch ( EOFException e ){ break; }
			}

			dis.close();
		}
		catch ( Exception e )
		{
			e.printStackTrace ();
			return null;
		}

		return listString;
	}

}
