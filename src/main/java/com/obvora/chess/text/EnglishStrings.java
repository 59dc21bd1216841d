package com.obvora.chess.text;

public final class EnglishStrings extends BaseStrings
{
    private static final String[] connectingLines =
    {
	"Connecting",
	"to FICS..."
    };

    private static final String[] verifyingLines =
    {
	"Verifying",
	"username and",
	"password..."
    };

    private static final String networkPermissionLines[] =
    {
	"Chess cannot",
	"access the internet.",
	"Please check network",
	"permissions."
    };

    private static final String connectionLostLines[] =
    {
	"Connection",
	"lost!"
    };

    private static final String connectionFailedLines[] =
    {
	"Connection",
	"failed!"
    };

    private final String continuePromptLines[] =
    {
	"Last game has not finished.",
	"Would you like to continue?"
    };

    private final String checkLines[] =
    {
	"Check!"
    };

    private final String checkmateLines[] =
    {
	"Checkmate!",
	"/1 wins."
    };

    private final String fiftyMoveDrawLines[] =
    {
	"Draw due to the",
	"50 moves rule!"
    };

    private final String timeDrawLines[] =
    {
	"Draw due to",
	"both players",
	"running out of time!"
    };

    private final String timeForfeitLines[] =
    {
	"/1",
	"forfeits on time!"
    };

    private final String repetitionDrawLines[] =
    {
	"Draw due to",
	"repetition!"
    };

    private final String stalemateLines[] =
    {
	"Stalemate!"
    };

    private final String insufficientMaterialLines[] =
    {
	"Draw due to ",
	"insufficient material!"
    };

    private final String resignPromptLines[] =
    {
	"Would you like",
	"to resign?"
    };

    private final String drawOfferPromptLines[] = 
    {
	"Would you like",
	"to offer a draw?"
    };

    private final String drawAgreedLines[] =
    {
	"Game drawn by",
	"mutual agreement."
    };

    private final String abortAgreedLines[] =
    {
	"Game aborted by",
	"mutual agreement."
    };

    private final String adjournAgreedLines[] =
    {
	"Game adjourned by",
	"mutual agreement."
    };

    private final String resignedLines[] =
    {
	"/1 resigned!",
	"/2 wins."
    };

    private final String aboutLines[] =
    {
	"Chess Lite",
	"ver. 2.4.1",
	"© 2007-2011",
	"Examplesoft, LLC",
	"All rights reserved.",
	"www.examplesoft.example"
    };

    private final String optionsWarning = "The changed options are incompatible with the current game. Would you like to resign and save the changes?";

    private final String resetStatsLines[] =
    {
	"Would you like",
	"to reset",
	"the statistics?"
    };

    private final String waitingLines[] =
    {
	"Waiting for",
	"an opponent..."
    };

    private final String joiningLines[] =
    {
	"Joining",
	"\u0001..."
    };

    private final String resumingLines[] =
    {
	"Resuming an",
	"old game with",
	"\u0001..."
    };

    private final String resumeInviteLines[] =
    {
	"\u0001 invites",
	"you to resume",
	"an old game.",
	"Will you accept?"
    };

    private final String unavailableLines[] =
    {
	"\u0001 is",
	"no longer",
	"available."
    };

    private final String challengeLines[] =
    {
	"Challenge by",
	"\u0001 (\u0002)",
	"Time: \u0003",
	"Increment: \u0004",
	"Color: \u0005",
	"\u0006 \u0007",
	"Will you accept?"
    };

    private final String declinedOfferLines[] =
    {
	"\u0001 declined",
	"your game offer."
    };

    private final String drawOfferReceivedLines[] =
    {
	"\u0001 offers",
	"a draw.",
	"Will you accept?"
    };

    private final String drawDeclinedLines[] =
    {
	"\u0001 declined",
	"your draw offer.",
	"The game continues."
    };

    private final String takebackPromptLines[] =
    {
	"Would you like",
	"to take back",
	"\u0001 half move(s)?"
    };

    private final String takebackOfferLines[] =
    {
	"\u0001 would",
	"like to take back",
	"\u0002 half move(s).",
	"Will you accept?"
    };

    private final String takebackDeclinedLines[] =
    {
	"\u0001 declined",
	"the takeback request.",
	"The game continues."
    };

    private final String abortOfferLines[] =
    {
	"\u0001 would",
	"like to abort",
	"the game.",
	"Will you accept?"
    };

    private final String abortDeclinedLines[] =
    {
	"\u0001 declined",
	"the abort request.",
	"The game continues."
    };

    private final String adjournOfferLines[] =
    {
	"\u0001 would",
	"like to adjourn",
	"the game.",
	"Will you accept?"
    };

    private final String adjournDeclinedLines[] =
    {
	"\u0001 declined",
	"the adjourn request.",
	"The game continues."
    };

    private final String leftGameSavedLines[] =
    {
	"\u0001 has left",
	"the game.",
	"The game has",
	"been saved."
    };

    private final String leftGameLines[] =
    {
	"\u0001 has left",
	"the game."
    };

    public EnglishStrings()
    {
    }

    @Override
    public final String labelRegister()
    {
	return "Register";
    }

    @Override
    public final String labelContinue()
    {
	return "Continue";
    } 

    @Override
    public final String labelMessage()
    {
	return "Message";
    } 

    @Override
    public final String labelOptions()
    {
	return "Options";
    }

    @Override
    public final String labelStatistics()
    {
	return "Statistics";
    }

    @Override
    public final String labelOn()
    {
	return "On";
    }

    @Override
    public final String labelOff()
    {
	return "Off";
    }

    @Override
    public final String labelAuto()
    {
	return "Auto";
    }

    @Override
    public final String labelShowMoves()
    {
	return "Show Moves";
    }

    @Override
    public final String labelAnimate()
    {
	return "Animate";
    }

    @Override
    public final String labelSound()
    {
	return "Sound";
    }

    @Override
    public final String labelVolume()
    {
	return "Volume";
    }

    @Override
    public final String labelVibrate()
    {
	return "Vibrate";
    }

    @Override
    public final String labelLevel()
    {
	return "Level";
    }

    @Override
    public final String defaultName()
    {
	return "Noname";
    }

    @Override
    public final String labelUsername()
    {
	return "Username";
    }

    @Override
    public final String labelPassword()
    {
	return "Password";
    }

    @Override
    public final String labelGame()
    {
	return "Game";
    }

    @Override
    public final String labelTwoPlayer()
    {
	return "2 Player";
    }

    @Override
    public final String labelAi()
    {
	return "AI";
    }

    @Override
    public final String labelOnline()
    {
	return "Online";
    }

    @Override
    public final String labelColor()
    {
	return "Color";
    }

    @Override
    public final String labelWhite()
    {
	return "White";
    }

    @Override
    public final String labelBlack()
    {
	return "Black";
    }

    @Override
    public final String labelPieceSet()
    {
	return "Piece Set";
    }

    @Override
    public final String labelDefault()
    {
	return "Default";
    }

    @Override
    public final String labelStart()
    {
	return "Start";
    }

    @Override
    public final String[] leftGameLinesFor(boolean saved)
    {
	return saved? leftGameSavedLines: leftGameLines;
    }

    @Override
    public final String helpText()
    {
	return
	    "* To start a new game, tap on the screen. If a game is currently in progress it needs to finish first (please see Resign below);\n* " +
	    "To make a move, drag the piece you would like to move to its new position;\n* " +
	    "To undo, press the 'Back' key or swipe to the left across an empty area of the screen;\n* " +
	    "To redo, swipe to the right across an empty area of the screen;\n* " +
	    "To resign a game, press the 'Menu' key and select 'Resign';\n* " +
	    "To change the options, press the 'Menu' key and select 'Options'. Select the setting you would like to adjust and tap on the left and right arrows on both sides of the value to change it;\n" +
	    "* To play online, finish or resign the current game, go to 'Options' and change the 'Game' setting to 'Online'. Enter your FICS username and password in the respective fields at the bottom of the list, or leave them blank to play as Guest. Save the options and start a new game to connect to FICS.\n\n" + 
	    "If you have any further questions, please email support@examplesoft.example";
    }

    @Override
    public final String[] aboutLinesOf() 
    {
	return aboutLines;
    }

    @Override
    public final String[] continuePromptLinesOf()
    {
	return continuePromptLines;
    }

    @Override
    public final String[] checkLinesOf()
    {
	return checkLines;
    }

    @Override
    public final String[] checkmateLinesOf()
    {
	return checkmateLines;
    }

    @Override
    public final String[] fiftyMoveDrawLinesOf()
    {
	return fiftyMoveDrawLines;
    }

    @Override
    public final String[] repetitionDrawLinesOf()
    {
	return repetitionDrawLines;
    }

    @Override
    public final String[] stalemateLinesOf()
    {
	return stalemateLines;
    }

    @Override
    public final String[] timeForfeitLinesOf()
    {
	return timeForfeitLines;
    }

    @Override
    public final String[] timeDrawLinesOf()
    {
	return timeDrawLines;
    }

    @Override
    public final String[] insufficientMaterialLinesOf()
    {
	return insufficientMaterialLines;
    }

    @Override
    public final String[] resignPromptLinesOf()
    {
	return resignPromptLines;
    }

    @Override
    public final String[] drawOfferPromptLinesOf()
    {
	return drawOfferPromptLines;
    }

    @Override
    public final String[] drawAgreedLinesOf()
    {
	return drawAgreedLines;
    }

    @Override
    public final String[] abortAgreedLinesOf()
    {
	return abortAgreedLines;
    }

    @Override
    public final String[] adjournAgreedLinesOf()
    {
	return adjournAgreedLines;
    }

    @Override
    public final String[] resignedLinesOf()
    {
	return resignedLines;
    }

    @Override
    public final String optionsWarningText()
    {
	return optionsWarning;
    }

    @Override
    public final String[] resetStatsLinesOf()
    {
	return resetStatsLines;
    }

    @Override
    public final String[] connectingLinesOf()
    {
	return connectingLines;
    }

    @Override
    public final String[] verifyingLinesOf()
    {
	return verifyingLines;
    }

    @Override
    public final String invalidLoginText()
    {
	return "Username or password is invalid! To play online go to 'Options' to correct your account settings or select 'Register' to create a new account. To login as 'Guest' leave the username field blank.";
    }

    @Override
    public final String newAccountText()
    {
	return "To create a new FICS account please go to http://www.freechess.org";
    }

    @Override
    public final String guestLoginText()
    {
	return "You have logged in as guest, therefore you can only play unrated games. Your temporary user name is \u0001. To register with FICS please go to www.freechess.org";
    }

    @Override
    public final String[] connectionLostLinesOf()
    {
	return connectionLostLines;
    }

    @Override
    public final String[] connectionFailedLinesOf()
    {
	return connectionFailedLines;
    }

    @Override
    public final String labelQueen()
    {
	return "Queen";
    }

    @Override
    public final String labelRook()
    {
	return "Rook";
    }

    @Override
    public final String labelBishop()
    {
	return "Bishop";
    }

    @Override
    public final String labelKnight()
    {
	return "Knight";
    }

    @Override
    public final String labelFindOpponent()
    {
	return "Find an opponent";
    }

    @Override
    public final String labelTime()
    {
	return "Time";
    }

    @Override
    public final String labelIncrement()
    {
	return "Increment";
    }

    @Override
    public final String labelInc()
    {
	return "Inc";
    }

    @Override
    public final String labelMinutes()
    {
	return "\u0001 mins";
    }

    @Override
    public final String labelSeconds()
    {
	return "\u0001 secs";
    }

    @Override
    public final String labelMinuteShort()
    {
	return "m";
    }

    @Override
    public final String labelSecondShort()
    {
	return "s";
    }

    @Override
    public final String labelRatedGame()
    {
	return "Rated";
    }

    @Override
    public final String labelRated()
    {
	return "Rated";
    }

    @Override
    public final String labelUnrated()
    {
	return "Unrated";
    }

    @Override
    public final String labelAiLevel()
    {
	return "AI Level";
    }

    @Override
    public final String labelUser()
    {
	return "User";
    }

    @Override
    public final String labelPlayer()
    {
	return "Player";
    }

    @Override
    public final String labelWins()
    {
	return "Wins";
    }

    @Override
    public final String labelLosses()
    {
	return "Losses";
    }

    @Override
    public final String labelDraws()
    {
	return "Draws";
    }

    @Override
    public final String labelLightning()
    {
	return "Lightning";
    }

    @Override
    public final String labelBlitz()
    {
	return "Blitz";
    }

    @Override
    public final String labelStandard()
    {
	return "Standard";
    }

    @Override
    public final String labelChat()
    {
	return "Chat";
    }

    @Override
    public final String labelTo()
    {
	return "To";
    }

    @Override
    public final String labelMenu()
    {
	return "Menu";
    }

    @Override
    public final String[] networkPermissionLinesOf()
    {
	return networkPermissionLines;
    }

    @Override
    public final String[] waitingLinesOf()
    {
	return waitingLines;
    }

    @Override
    public final String[] joiningLinesOf()
    {
	return joiningLines;
    }

    @Override
    public final String[] resumingLinesOf()
    {
	return resumingLines;
    }

    @Override
    public final String[] resumeInviteLinesOf()
    {
	return resumeInviteLines;
    }

    @Override
    public final String[] unavailableLinesOf()
    {
	return unavailableLines;
    }

    @Override
    public final String[] challengeLinesOf()
    {
	return challengeLines;
    }

    @Override
    public final String[] declinedOfferLinesOf()
    {
	return declinedOfferLines;
    }

    @Override
    public final String[] drawOfferReceivedLinesOf()
    {
	return drawOfferReceivedLines;
    }

    @Override
    public final String[] drawDeclinedLinesOf()
    {
	return drawDeclinedLines;
    }

    @Override
    public final String[] takebackPromptLinesOf()
    {
	return takebackPromptLines;
    }

    @Override
    public final String[] takebackOfferLinesOf()
    {
	return takebackOfferLines;
    }

    @Override
    public final String[] takebackDeclinedLinesOf()
    {
	return takebackDeclinedLines;
    }

    @Override
    public final String[] abortOfferLinesOf()
    {
	return abortOfferLines;
    }

    @Override
    public final String[] abortDeclinedLinesOf()
    {
	return abortDeclinedLines;
    }

    @Override
    public final String[] adjournOfferLinesOf()
    {
	return adjournOfferLines;
    }

    @Override
    public final String[] adjournDeclinedLinesOf()
    {
	return adjournDeclinedLines;
    }

    @Override
    public final String eulaText()
    {
	return "End-User License Agreement\n\n" +
	"AGREEMENT: This End-User License Agreement (\"EULA\") is a legal agreement between you and Examplesoft LLC (\"Examplesoft\") regarding this software or any updates thereof, which may include computer software and documentation (collectively \"Software\"). You accept the terms of this EULA by either clicking the \"Accept\" button, or by actually using the Software.\n" +
	"GRANT OF LICENSE: Examplesoft grants you a limited, personal, non-exclusive, non-transferable, license to install and use the Software on your mobile device.\n" +
	"OWNERSHIP: This Software is owned by Examplesoft and is protected by copyright laws and international copyright treaties. Examplesoft retains ownership of the Software including copyright and all other intellectual property rights.\n" +
	"RESTRICTIONS: You may not copy, rent, transfer or lease the Software. You may not reverse engineer, decompile, disassemble, or translate the Software. You may not create derivative works based on the Software.\n" +
	"ONLINE GAMING: The online gaming feature of the Software relies on external services accessed over the network and provided at no charge by Examplesoft and other parties. Examplesoft assumes no responsibility for the availability of the online services and reserves the rights to make any changes to its service at any time, including the right to permanently discontinue the service. You may not use the Software in any way that could damage or impair the networks and services connected to the Software. You may not use the Software in any way that could adversely interfere with any other party's use of the Software. Examplesoft is not responsible for any communication fees you may be charged as a result of your use of the Software.\n" +
	"PRIVACY: Your online username and password are stored locally, on your mobile device and used for the sole purpose of authenticating with the online service. Your password, as well as any message you send or receive using the Software, may be transmitted over the network in clear text. Your password is not stored permanently on Examplesoft's servers and cannot be accessed by Examplesoft under normal operating conditions. In order to continually improve its service and provide customer support, Examplesoft may collect usage statistics or log online activity.\n" +
	"DISCLAIMER OF WARRANTY: YOU EXPRESSLY ACKNOWLEDGE AND AGREE THAT YOUR USE OF THE EXAMPLESOFT SOFTWARE AND SERVICES IS AT YOUR OWN RISK AND THAT THE SOFTWARE AND SERVICES ARE PROVIDED \"AS IS\" AND \"AS AVAILABLE\" WITHOUT WARRANTY OF ANY KIND, EITHER EXPRESS OR IMPLIED, INCLUDING, BUT NOT LIMITED TO, THE WARRANTIES OF NON-INFRINGEMENT, MERCHANTABILITY, AND FITNESS FOR A PARTICULAR PURPOSE.\n" +
	"LIMITATION OF LIABILITY: TO THE MAXIMUM EXTENT NOT PROHIBITED BY LAW, IN NO EVENT SHALL EXAMPLESOFT OR ITS CHANNEL PARTNERS AND ASSOCIATED SERVICE PROVIDERS BE LIABLE FOR ANY SPECIAL, CONSEQUENTIAL, INDIRECT, INCIDENTAL OR OTHER DAMAGES, OR LOSS OF DATA ARISING OUT OF, OR RELATED TO, INCLUDING WITHOUT LIMITATION, THE SALE, DISTRIBUTION OR USE THEREOF, OR THE PERFORMANCE OR NON-PERFORMANCE OF THE EXAMPLESOFT SOFTWARE AND SERVICES.\n" +
	"ENTIRE AGREEMENT: This EULA constitutes the entire agreement between you and Examplesoft regarding the Software and its use. If any provision of the EULA is found to be invalid or unenforceable, it will be removed from the agreement without affecting the remaining provisions of the EULA.\n" +
	"GOVERNING LAW: This EULA shall be governed by the laws of the State of Washington. You and Examplesoft agree to submit to the exclusive jurisdiction of the courts of King County, Washington to resolve any legal matter arising from this EULA.\n" +
	"CONTACT: Should you have any questions concerning this EULA or the Software, contact Examplesoft at support@examplesoft.example";
    }

    @Override
    public final String levelLimitText()
    {
	return "Chess Lite is limited to levels 1 through \u0001. Please upgrade to the full version in order to select higher levels.";
    }

    @Override
    public final String labelOk()
    {
	return "OK";
    }

    @Override
    public final String labelCancel()
    {
	return "Cancel";
    }

    @Override
    public final String labelClose()
    {
	return "Close";
    }

    @Override
    public final String labelBack()
    {
	return "Back";
    }

    @Override
    public final String labelExit()
    {
	return "Exit";
    }

    @Override
    public final String labelHelp()
    {
	return "Help";
    }

    @Override
    public final String labelAbout()
    {
	return "About";
    }

    @Override
    public final String labelSave()
    {
	return "Save";
    }

    @Override
    public final String labelReset()
    {
	return "Reset";
    }

    @Override
    public final String labelYes()
    {
	return "Yes";
    }

    @Override
    public final String labelNo()
    {
	return "No";
    }

    @Override
    public final String labelDraw()
    {
	return "Draw";
    }

    @Override
    public final String labelResign() 
    {
	return "Resign";
    }

    @Override
    public final String labelAccept()
    {
	return "Accept";
    }

    @Override
    public final String labelDecline()
    {
	return "Decline";
    }

    @Override
    public final String labelSeek()
    {
	return "Seek";
    }

    @Override
    public final String labelJoin()
    {
	return "Join";
    }

    @Override
    public final String labelReply()
    {
	return "Reply";
    }

    @Override
    public final String labelSend()
    {
	return "Send";
    }

    @Override
    public final String labelTakeBack()
    {
	return "Take back";
    }

    @Override
    public final String labelPromote()
    {
	return "Promote";
    }

    @Override
    public final String labelAbort()
    {
	return "Abort";
    }

    @Override
    public final String labelAdjourn()
    {
	return "Adjourn";
    }

    @Override
    public final String labelLogout()
    {
	return "Logout";
    }
}
