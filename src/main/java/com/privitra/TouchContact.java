/*
 * Holds one touch contact's id, position and flags, with value equality and a readable string
 * form.
 */
package com.privitra;

public class TouchContact
{
    public int contactId;
    public int reserved = 0;
    public int contactX;
    public int contactY;
    public int flags;

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
            return false;
        // reserved is not compared. Two contacts are equal when their id, flags and coordinates
        // all match.
        TouchContact other = (TouchContact) obj;
        if (other.contactId == this.contactId
                && other.flags == this.flags
                && other.contactX == this.contactX
                && other.contactY == this.contactY)
            return true;
        return false;
    }

    @Override
    public String toString()
    {
        return new StringBuilder("Contact data, ")
            .append("id:").append(this.contactId)
            .append(" flags:").append(this.flags)
            .append(" x:").append(this.contactX)
            .append(" y:").append(this.contactY)
            .toString();
    }
}
