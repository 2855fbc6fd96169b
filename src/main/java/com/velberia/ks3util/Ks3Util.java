/*
 * Entry point of the command-line tool: builds an airline CLI over Help and the listed commands,
 * parses the arguments, runs the chosen command and ends the JVM with status 0 or 1. Parse errors
 * are collected, not thrown, so main decides itself whether to fail. A BaseCommand whose help
 * option is set still runs when required options are missing. Every exception from parsing or
 * running is logged, its message printed, and turned into status 1.
 */
package com.velberia.ks3util;

import com.github.rvesse.airline.Cli;
import com.github.rvesse.airline.builder.CliBuilder;
import com.github.rvesse.airline.help.Help;
import com.github.rvesse.airline.parser.ParseResult;
import com.github.rvesse.airline.parser.errors.handlers.CollectAll;
import com.velberia.ks3util.command.MultiChangeMetaTestCommand;
import com.velberia.ks3util.command.MultiMoveCommand;
import com.velberia.ks3util.command.SetAclCommand;
import com.velberia.ks3util.command.SetAclTestCommand;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.command.copy.CPCommand;
import com.velberia.ks3util.command.ls.ListCommand;
import com.velberia.ks3util.command.ls.TrCommand;
import com.velberia.ks3util.command.mv.MVCommand;
import com.velberia.ks3util.command.old.DiskUtilCommand;
import com.velberia.ks3util.command.old.GetCommand;
import com.velberia.ks3util.command.old.MultiDelCommand;
import com.velberia.ks3util.command.old.MultiGetCommand;
import com.velberia.ks3util.command.old.PutCommand;
import com.velberia.ks3util.command.rm.RmMultiDelCommand;
import com.velberia.ks3util.util.Printf;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the command-line tool: parses the arguments into one of the commands and runs it.
 */
public class Ks3Util {
    private static Logger log = LoggerFactory.getLogger(Ks3Util.class);

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        // With no arguments the parser picks Help, the default command. The type is Object because
        // Help and the BaseCommand subclasses are run through different paths below.
        CliBuilder<Object> builder = Cli.<Object>builder("ks3util")
                .withDescription("ks3 command line tool")
                .withDefaultCommand(Help.class)
                .withCommands(Help.class, ListCommand.class, DiskUtilCommand.class, TrCommand.class,
                        RmMultiDelCommand.class, CPCommand.class, MVCommand.class, GetCommand.class,
                        PutCommand.class, MultiGetCommand.class, MultiDelCommand.class,
                        SetAclTestCommand.class, SetAclCommand.class, MultiChangeMetaTestCommand.class,
                        MultiMoveCommand.class);
        // Errors are collected, so a command with required options still shows its help on -h.
        builder.withParser().withErrorHandler(new CollectAll());
        Cli<Object> cli = builder.build();
        int status = 0;
        try {
            ParseResult<Object> result = cli.parseWithResult(args);
            Object command = result.getCommand();
            // Help wins over parse errors, but only a BaseCommand can ask for it this way; for any
            // other command help stays false.
            boolean help = command instanceof BaseCommand && ((BaseCommand) command).helpOption.help;
            if (!help && !result.wasSuccessful()) {
                // Only the first collected error is thrown; it reaches the catch below and gives
                // exit status 1.
                throw result.getErrors().iterator().next();
            }
            // A command that is not a BaseCommand, such as Help, is run as a Runnable; if the cast
            // fails, the ClassCastException is reported like any other failure.
            if (command instanceof BaseCommand) {
                ((BaseCommand) command).run();
            } else {
                ((Runnable) command).run();
            }
        } catch (Exception e) {
            log.error("command failed", e);
            // String.valueOf keeps a null message from throwing, so such an exception prints
            // "null".
            Printf.out(String.valueOf(e.getMessage()));
            status = 1;
        }
        // Several commands leave pool threads behind, so the process ends here.
        System.exit(status);
    }

    public static InputStream file2InputStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
}
