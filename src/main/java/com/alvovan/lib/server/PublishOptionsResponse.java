package com.alvovan.lib.server;

import java.util.List;

/**
 * The server's publish options for uploading a game: categories, age groups, languages,
 * upload paths (publish_bucket...) and the parts of the upload key.
 */
public class PublishOptionsResponse {
    public Data data;

    public static class Data {
        public List<IDTitle> categories;
        public List<IDTitle> age_groups;
        public List<IDTitle> languages;
        public List<IDStrTitle> paths;
        public String map_key;
        public String hash;
    }

    public static class IDTitle {
        public Integer id;
        public String title;

        public String getTitle() {
            return title;
        }
    }

    public static class IDStrTitle {
        public String id;
        public String title;
    }
}
