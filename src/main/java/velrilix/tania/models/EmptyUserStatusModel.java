/*
 * A UserStatusModel whose isEnrolled() always returns false.
 */
package velrilix.tania.models;

public class EmptyUserStatusModel extends UserStatusModel
{
    @Override
    public boolean isEnrolled() { return false; }
}
