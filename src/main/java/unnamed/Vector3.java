package unnamed;

/* Vector3 ---------------------------------------------------------------------
// Purpose: Vector with 3 integer components.
*/
public final class Vector3
{


// copyFrom --------------------------------------------------------------------
// Purpose: Copies the specified vector "v" to the current vector.
// Input:   v   -- vector to copy
    public final void copyFrom( Vector3 v )
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }


// copyFrom --------------------------------------------------------------------
// Purpose: Copies the specified triplet "t" to the current vector.
// Input:   t   -- triplet to copy
    public final void copyFrom( Triplet t )
    {
        // valueA, valueB and valueC map to x, y and z in that order.
        x = t.valueA;
        y = t.valueB;
        z = t.valueC;
    }


// isEqualTo -------------------------------------------------------------------
// Purpose: Tells whether the specified vector "v" equals the current vector.
// Input:   v   -- vector to compare
// Output:  true if equal, else false
    public final boolean isEqualTo( Vector3 v )
    {
        // Only components are compared, and a null v throws NullPointerException.
        if( (x == v.x) && (y == v.y) && (z == v.z) )
        {
            return true;
        }
        return false;
    }


// subtract --------------------------------------------------------------------
// Purpose: subtracts the vector "v" from the current vector.
// Input:   v   -- vector to subtract
// Output:  this vector
    public final Vector3 subtract( Vector3 v )
    {
        // This vector is modified in place and returned, so calls can be chained. v is unchanged
        // unless it is this.
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }


    // variables
    public int x = 0;
    public int y = 0;
    public int z = 0;
}// class Vector3
