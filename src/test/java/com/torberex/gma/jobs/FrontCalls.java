package com.torberex.gma.jobs;

/** Script lines of the stand-in runtime for front call tests. */
final class FrontCalls {

    private FrontCalls() {
    }

    /** A UserInterface (named after the program) with an empty window. */
    static String ui(String program) {
        return "> om 0 {{an 0 UserInterface 0 {{name \"" + program + "\"} {runtimeStatus \"interactive\"} {currentWindow \"1\"}} {"
                + "{Window 1 {{name \"w\"} {text \"W\"}} {}}}}}\n";
    }

    /**
     * One front call as the runtime asks it: the FunctionCall node (id), its parameters ("TYPE:value", or null for a
     * null value), a wait for the answer, then the node's removal.
     */
    static String call(int id, String module, String name, String... params) {
        StringBuilder b = new StringBuilder("> om ").append(id).append(" {{an 0 FunctionCall ").append(id)
                .append(" {{isSystem \"0\"} {moduleName \"").append(module).append("\"} {name \"").append(name)
                .append("\"} {paramCount \"").append(params.length).append("\"} {returnCount \"1\"}} {");
        for (int i = 0; i < params.length; i++) {
            String type = params[i] == null ? "STRING" : params[i].substring(0, params[i].indexOf(':'));
            String value = params[i] == null ? "" : params[i].substring(type.length() + 1);
            b.append("{FunctionCallParameter ").append(id + 1 + i).append(" {{dataType \"").append(type).append("\"}")
                    .append(params[i] == null ? " {isNull \"1\"}" : "").append(" {value \"")
                    .append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}} {}}");
        }
        return b.append("}}}\n<\n> om ").append(id + 99).append(" {{rn ").append(id).append("}}\n").toString();
    }
}
