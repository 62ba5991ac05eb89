/*
 * Names three verification choices, none, local and remote, as plain enum constants without data.
 */
package com.renroto.goosebumps.inapputils;

enum VerifyStrategy {
    None,

    Local,

    Remote
};
