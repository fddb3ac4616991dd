/*
 * Groups a user's registration data with a token, all as strings; the fields are package-private,
 * set by the constructor and have no getters.
 */
package velrilix.tania.models;

public class UserModel {
    String birthDate;
    String email;
    String password;
    String gender;
    String hasJob;
    String token;


    public UserModel (String birthDate, String email, String password, String gender, String hasJob, String token) {
        this.birthDate = birthDate;
        this.email = email;
        this.password = password;
        this.gender = gender;
        this.hasJob = hasJob;
        this.token = token;
    }
}
