/*
 * Converts byte counts into readable units for display.
 */
package it.rallerel.android.gdrive;

public final class GdriveSupporto {
	  private final static String[] Q = new String[] {"bytes", "KB", "MB", "GB", "TB", "PB", "EB"};

	  public static String getAsString(long d) {
		    // Tries EB down to KB and uses the first unit not larger than d, so 1536 gives "1.5
		    // KB"; values under 1024, negatives included, print as bytes.
		    for (int i = 6; i > 0; i--) {
		      double step = Math.pow(1024, i);
		      if (d >= step) {
		        return String.format("%3.1f %s", d / step, Q[i]);
		      }
		    }
		    return Long.toString(d) + " " + Q[0];
		  }
	
	  public static float converti_in_giga(String dimensione_stringata)
	  {
		  float dimensione_convertita_giga = 0;
		  float float_bytes_disponibili;
		  // Unparsable, null or non-positive input returns 0.
		  try{
			  float_bytes_disponibili = Float.parseFloat(dimensione_stringata);
			  if(float_bytes_disponibili > 0)
			  {
				  dimensione_convertita_giga=float_bytes_disponibili/1024/1024/1024;
			  }
			  
		  }catch(Exception ex){
			  
		  }
		  

		  
		  return dimensione_convertita_giga;
		  
	  }
}
