// Stand-in for Google Play services' Google+ profile, com.google.android.gms.plus.model.people.Person.
package com.google.android.gms.plus.model.people;

public interface Person {

    final class Gender {
        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;

        private Gender() {
        }
    }

    interface Image {
        String getUrl();
    }

    interface Name {
        String getGivenName();

        String getFamilyName();
    }

    String getId();

    String getUrl();

    int getGender();

    Image getImage();

    Name getName();

    String getTagline();

    String getBirthday();
}
