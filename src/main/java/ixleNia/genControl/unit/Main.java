package ixleNia.genControl.unit;

import org.roblet.Version;

public class Main
{
	public static void main (String [] astr)
	{
		System.out.println
		(
          "\n" + Version.mfs_strProduct +
             "\n" +
  			 "Copyright (C) 2001-2015  project.example, Jane Doe" +
             "\n" +
  			 "http://project.example" +
             "\n" +
			 "Server-Einheiten\n"
	    );

		// Flush so the banner is out before anything else writes to the console.
		System.out.flush ();
	}
}
