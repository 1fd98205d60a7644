package unnamed;

/**
 * Abstraction for a String pair
 * <p>
 * <b>Note:</b> This class is not thread-safe.
 * 
 */
public class StringPair
{

   /**
    * First {@link String}
    */
   private String                  first;

   /**
    * Second {@link String}
    */
   private String                  second;

   /**
    * Accessor for first
    * 
    * @return String
    */
   public String getFirst()
   {
      return first;
   }

   /**
    * Setter for first
    * 
    * @param f The first to set
    */
   public void setFirst(final String f)
   {
      this.first = f;
   }

   /**
    * Accessor for second
    * 
    * @return String
    */
   public String getSecond()
   {
      return second;
   }

   /**
    * Setter for second
    * 
    * @param s The second to set
    */
   public void setSecond(final String s)
   {
      this.second = s;
   }

   /**
    * Get the string representation of
    * {@link StringPair}
    * 
    * @see Object#toString()
    * @return String
    */
   @Override
   public String toString()
   {
      StringBuilder b = new StringBuilder();
      b.append(first).append(" ").append(second);
      return b.toString();
   }

   /**
    * @see Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      int result = 0;
      result += (first == null) ? 0 : first.hashCode();
      result += (second == null) ? 0 : second.hashCode();
      return result;
   }

   /**
    * @see Object#equals(Object)
    */
   @Override
   public boolean equals(Object obj)
   {
      if (this == obj)
      {
         return true;
      }
      if (obj == null)
      {
         return false;
      }
      if (getClass() != obj.getClass())
      {
         return false;
      }
      StringPair other = (StringPair) obj;
      if (first == null)
      {
         if (other.first != null)
         {
            return false;
         }
      }
      else if (!first.equals(other.first))
      {
         return false;
      }
      if (second == null)
      {
         if (other.second != null)
         {
            return false;
         }
      }
      else if (!second.equals(other.second))
      {
         return false;
      }
      return true;
   }

}
