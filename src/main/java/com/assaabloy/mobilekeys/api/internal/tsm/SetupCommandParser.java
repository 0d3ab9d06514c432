/*
 * Turns a JSON setup command into its DTO class. It reads the commandType field, maps that name to
 * a SetupCommandType constant, looks up the registered class and has Gson deserialize the whole
 * text into it. The registry is static and filled once when the class loads.
 */
package com.assaabloy.mobilekeys.api.internal.tsm;

import com.assaabloy.mobilekeys.endpointApi.dto.Personalize;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.RunCdmSession;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

class SetupCommandParser {
    private static final String COMMAND_TYPE_FIELD = "commandType";

    private static Map<SetupCommandType, Class<? extends SetupCommand>> commandRegistry = new HashMap<>();

    static {
        commandRegistry.put(SetupCommandType.PERSONALIZE, Personalize.class);
        commandRegistry.put(SetupCommandType.CDM, RunCdmSession.class);
        commandRegistry.put(SetupCommandType.POLL, PollForMoreData.class);
    }

    /**
     * The JSON must be an object whose commandType field is a string matching a constant name
     * exactly, or valueOf throws IllegalArgumentException. A missing field fails on the null
     * element that get returns.
     */
    private SetupCommandType getSetupCommandType(String jsonCommand) {
        String commandTypeString = new JsonParser().parse(jsonCommand).getAsJsonObject().get(COMMAND_TYPE_FIELD).getAsString();
        return SetupCommandType.valueOf(commandTypeString);
    }

    /**
     * Example: {"commandType":"POLL"} selects PollForMoreData, while a constant with no registry
     * entry throws here. The text is parsed twice, once for the type and once for the object.
     */
    public SetupCommand parse(String jsonCommand) {
        SetupCommandType commandType = getSetupCommandType(jsonCommand);
        Class<? extends SetupCommand> commandClass = commandRegistry.get(commandType);
        if (commandClass == null) {
            throw new IllegalArgumentException("Command type not mapped to a setup command class: " + commandType);
        }
        return new Gson().fromJson(jsonCommand, commandClass);
    }
}
