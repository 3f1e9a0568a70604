package com.torberex.gma.cordovaplugins;

public final class R {
    private R() {}

    public static final class raw {
        public static final int scaffold_cordova_plugins = 2131623938;

        private raw() {}
    }

    public static final class xml {
        public static final int config = 2131886080;
        
        private xml() {}
    }
}
