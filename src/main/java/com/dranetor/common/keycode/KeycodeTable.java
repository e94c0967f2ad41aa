/*
 * Holds a fixed table of the named properties a keycode carries for each keycode description, and
 * where in the key's bits each value sits. The rows are built once during static initialization.
 * buildEntries looks up each property name in PROPERTY_NAMES, so that array must be initialized
 * first, and its position above ENTRIES ensures this. Each row records a tag, a bit range, a unit
 * size, a limit stored in the flags field, and a combining kind. Callers ask forProduct for the
 * rows of one tag and get them back in table order.
 */
package com.dranetor.common.keycode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds only static data and one lookup, so every instance's forProduct reads the same shared
 * ENTRIES array.
 */
class KeycodeTable {

    /**
     * One row of the table: a property and where its value is read from the key for one
     * description tag.
     */
    public static class KeyEntry {
        /**
         * Description number the row belongs to, which forProduct matches against its argument.
         * The rows built here use the negative tags -4 to -1 and the tag 80.
         */
        int m_tag;
        String m_propertyName;
        /**
         * First bit of the field, which together with m_bitLength gives a range; for example,
         * offset 46 and length 14 cover bits 46 to 59.
         */
        int m_bitOffset;
        /**
         * Width in bits, so 14 bits hold 0 to 16383 and 8 bits hold 0 to 255. Zero means the value
         * is not read from bits but is fixed at m_unitSize.
         */
        int m_bitLength;
        /**
         * buildEntries stores one of the LIMIT_ constants here, and the same small numbers also
         * appear as KIND_ values in m_kind.
         */
        int m_flags;
        int m_unitSize;
        /**
         * Holds one of the KIND_ constants; the rows built here use KIND_INFO, KIND_SUM and
         * KIND_MAX.
         */
        int m_kind;
        /**
         * When true, forProduct leaves the row out. Every row built here passes false, so none is
         * dropped as the table stands.
         */
        boolean m_skippedInAppVersion;

        /**
         * Copies its arguments into the fields without checks. flags is fifth and unitSize sixth,
         * both plain ints, so swapping them compiles silently.
         */
        public KeyEntry(int tag, String propertyName, int bitOffset, int bitLength, int flags, int unitSize, int kind, boolean skippedInAppVersion) {
            this.m_tag = tag;
            this.m_propertyName = propertyName;
            this.m_bitOffset = bitOffset;
            this.m_bitLength = bitLength;
            this.m_flags = flags;
            this.m_unitSize = unitSize;
            this.m_kind = kind;
            this.m_skippedInAppVersion = skippedInAppVersion;
        }
    }

    /**
     * Combining kinds stored in m_kind, numbered 1 to 7 without gaps.
     */
    public static final int KIND_INFO = 1;
    public static final int KIND_SUM = 2;
    public static final int KIND_MAX = 3;
    public static final int KIND_MIN = 4;
    public static final int KIND_OR = 5;
    public static final int KIND_DATE = 6;
    public static final int KIND_IF = 7;
    /**
     * These reuse the values 1 to 3, the same as KIND_INFO, KIND_SUM and KIND_MAX. A bare number
     * therefore shows which set it belongs to only by the field it is stored in.
     */
    public static final int LIMIT_NONE = 1;
    /**
     * Stored in m_flags; the BOE.CALUsers row is the only one built with LIMIT_MAX, and every
     * other row gets LIMIT_NONE.
     */
    public static final int LIMIT_MAX = 2;
    public static final int LIMIT_MIN = 3;
    /**
     * Must stay sorted in String.compareTo order, because name() finds entries by binary search,
     * and an entry out of place can make a name that is present unfindable. The order compares
     * character codes, so upper case sorts before lower case: "EIM.CID" precedes "EIM.Case"
     * because 'I' is below 'a'. The array must also stay declared above ENTRIES.
     */
    public static final String[] PROPERTY_NAMES = {
        "AA.EnableCPCM",
        "AA.EnableSAO",
        "AA.EnableSOX",
        "AF.EnableDM",
        "AF.EnablePM",
        "AF.EnablePrediction",
        "AF.EnableSPC",
        "AF.EnableSets",
        "BIOD.DiskSpace",
        "BIOD.LicenseDuration",
        "BIOD.LicenseType",
        "BIOD.SeatCount",
        "BOE.BOEFamily",
        "BOE.CALUsers",
        "BOE.CALUsers.Max",
        "BOE.EnableAudit",
        "BOE.EnableBOE",
        "BOE.EnableClustering",
        "BOE.EnableCreateGroups",
        "BOE.EnableCreateUsers",
        "BOE.EnableDesignMetaData",
        "BOE.EnableEncyclopedia",
        "BOE.EnableInteractiveReporting",
        "BOE.EnableLiveOffice",
        "BOE.EnableMultipleMachines",
        "BOE.EnableMyInfoviewDashboard",
        "BOE.EnableNotification",
        "BOE.EnablePIKs",
        "BOE.EnablePortal",
        "BOE.EnablePrinting",
        "BOE.EnableProcessTracker",
        "BOE.EnableProcessingExtensions",
        "BOE.EnableProgramPlugins",
        "BOE.EnablePublish.CrystalEnterprise.Analysis",
        "BOE.EnablePublish.CrystalEnterprise.FullClient",
        "BOE.EnablePublish.CrystalEnterprise.MDAnalysis",
        "BOE.EnablePublish.CrystalEnterprise.Profile",
        "BOE.EnablePublish.CrystalEnterprise.Publication",
        "BOE.EnablePublish.CrystalEnterprise.QuestionDomain",
        "BOE.EnablePublish.CrystalEnterprise.Report",
        "BOE.EnablePublishing",
        "BOE.EnableSchedule",
        "BOE.EnableScheduleToDest",
        "BOE.EnableServerGroups",
        "BOE.EnableSetLimits",
        "BOE.EnableThirdPartyAuth",
        "BOE.EnableUseEvents",
        "BOE.EnableWebI",
        "BOE.HackIsCRServer",
        "BOE.HackIsPremiumVersion",
        "BOE.HackIsProfessionalVersion",
        "BOE.HackProductLevel",
        "BOE.IsMiniBOE",
        "BOE.MaxReportFiles",
        "BOE.NamedUsers",
        "BOE.NamedUsers.Max",
        "BOE.Processors",
        "BOE.Processors.Max",
        "BOE.PublicationRecipientLimit",
        "BOMM.BOE_Integrator",
        "BOMM.CWM_Integrator",
        "BOMM.DF_Integrator",
        "BOMM.DI_Integrator",
        "BOMM.EnableBOMM",
        "BOMM.MITI_Integrator",
        "BOMM.Metapedia",
        "BOMM.RDBMS_Integrator",
        "CC.SupportIncidents",
        "CONST.LicenseDuration",
        "CONST.LicenseType",
        "CONST.SeatCount",
        "CR.AllowJavaUFLs",
        "CR.AllowPasswordProtectedReport",
        "CR.EnableCR",
        "CR.EnableDynamicPromptDesign",
        "CR.HACKIsDeveloperVersion",
        "CR.HACKIsProfessionalVersion",
        "CR.HACKIsStandardVersion",
        "CR.IsOlapSupported",
        "CR.IsRepositoryAllowed",
        "CR.StartPageURLSuffix",
        "CRSDK.CPL",
        "CRSDK.EnableEmbeddedDesigner",
        "CRSDK.InProc",
        "CRSDK.Queuing",
        "CRSDK.RCAPI",
        "DF.EnableDF",
        "EIM.ACE.AlternStopProc",
        "EIM.ACE.Base",
        "EIM.ACE.DSF2",
        "EIM.ACE.LACSLink",
        "EIM.ACE.NCOALink.ANKLink",
        "EIM.ACE.NCOALink.Library",
        "EIM.ACE.NCOALink.ProviderLevel",
        "EIM.ACE.RapidKey",
        "EIM.ACE.SuiteLink",
        "EIM.AlternStopProc",
        "EIM.AlternStopProc.Designer",
        "EIM.Associate",
        "EIM.Associate.Designer",
        "EIM.CID",
        "EIM.CID.Designer",
        "EIM.Case",
        "EIM.Case.Designer",
        "EIM.CleansingPackageBuilder",
        "EIM.CleansingPackageBuilder.Designer",
        "EIM.DPV",
        "EIM.DPV.Designer",
        "EIM.DSF2",
        "EIM.DSF2.Designer",
        "EIM.DataCleanse",
        "EIM.DataCleanse.Designer",
        "EIM.DataTransfer",
        "EIM.DataTransfer.Designer",
        "EIM.DateGeneration",
        "EIM.DateGeneration.Designer",
        "EIM.Deprecated",
        "EIM.EffectiveDate",
        "EIM.EffectiveDate.Designer",
        "EIM.EnableBatchProcessing",
        "EIM.EnableEIMPlatform",
        "EIM.EntityExtraction",
        "EIM.EntityExtraction.Designer",
        "EIM.GAC",
        "EIM.GAC.Designer",
        "EIM.GSL",
        "EIM.GSL.Designer",
        "EIM.Geocoder",
        "EIM.Geocoder.Designer",
        "EIM.HierarchyFlattening",
        "EIM.HierarchyFlattening.Designer",
        "EIM.HistoryPreserving",
        "EIM.HistoryPreserving.Designer",
        "EIM.KeyGeneration",
        "EIM.KeyGeneration.Designer",
        "EIM.LACSlink",
        "EIM.LACSlink.Designer",
        "EIM.MapCDCOperation",
        "EIM.MapCDCOperation.Designer",
        "EIM.MapOperation",
        "EIM.MapOperation.Designer",
        "EIM.MatchingConsolidation",
        "EIM.MatchingConsolidation.Designer",
        "EIM.Merge",
        "EIM.Merge.Designer",
        "EIM.NCOALink",
        "EIM.NCOALink.ANKLink",
        "EIM.NCOALink.ANKLink.Designer",
        "EIM.NCOALink.Designer",
        "EIM.NCOALink.EndUser",
        "EIM.NCOALink.EndUser.Designer",
        "EIM.NCOALink.ServiceProvider",
        "EIM.NCOALink.ServiceProvider.Designer",
        "EIM.NCOALink.ServiceProvider.Full",
        "EIM.NCOALink.ServiceProvider.Full.Designer",
        "EIM.NCOALink.ServiceProvider.Limited",
        "EIM.NCOALink.ServiceProvider.Limited.Designer",
        "EIM.PBE.Base",
        "EIM.PBE.DropShip_Pallet",
        "EIM.PBE.GeoCensus",
        "EIM.PBE.LACSLink",
        "EIM.PBE.NCOALink.ProviderLevel",
        "EIM.PBE.PackageServices",
        "EIM.PST.Base",
        "EIM.PST.CoMail",
        "EIM.PST.PackageServices",
        "EIM.PST.Pallet",
        "EIM.PST.Periodical",
        "EIM.Pivot",
        "EIM.Pivot.Designer",
        "EIM.ProductLevel",
        "EIM.Query",
        "EIM.Query.Designer",
        "EIM.ReversePivot",
        "EIM.ReversePivot.Designer",
        "EIM.RowGeneration",
        "EIM.RowGeneration.Designer",
        "EIM.SQL",
        "EIM.SQL.Designer",
        "EIM.SuiteLink",
        "EIM.SuiteLink.Designer",
        "EIM.TableComparison",
        "EIM.TableComparison.Designer",
        "EIM.UDT",
        "EIM.UDT.Designer",
        "EIM.URAC",
        "EIM.URAC.Designer",
        "EIM.UniversalDataCleanse",
        "EIM.UniversalDataCleanse.Designer",
        "EIM.Validation",
        "EIM.Validation.Designer",
        "EIM.XMLPipeline",
        "EIM.XMLPipeline.Designer",
        "EIM.XML_Map",
        "EIM.XML_Map.Designer",
        "EL.EnableCRSXIA",
        "EL.EnableCRXIEU",
        "FC.EnableFC",
        "FPM.EnableFPM",
        "IA.EnableFC",
        "IM.HiVo",
        "IM.IS.BOE_Integrator",
        "IM.IS.BW_Integrator",
        "IM.IS.CWM_Integrator",
        "IM.IS.CleansingPackageBuilder",
        "IM.IS.DF_Integrator",
        "IM.IS.DI_Integrator",
        "IM.IS.DataCleansingAdvisor",
        "IM.IS.DataInsight",
        "IM.IS.DataReviewer",
        "IM.IS.HANA_Integrator",
        "IM.IS.MetadataManagement",
        "IM.IS.Metapedia",
        "IM.IS.RDBMS_Integrator",
        "IM.InformationSteward",
        "IM.InformationSteward.Base",
        "IM.InformationSteward.UpgradeCount",
        "IM.InformationSteward.UpgradeFrom.DataInsight",
        "IM.InformationSteward.UpgradeFrom.DataQuality",
        "IM.InformationSteward.UpgradeFrom.DataServices",
        "IM.InformationSteward.UpgradeFrom.MetadataManagement",
        "JRC.EnableJRC",
        "JRC.RCAPI",
        "JRC.Throttling",
        "JRC.Watermark",
        "KA.EnableKA",
        "KA.EnableKABOCD",
        "KA.EnableKACR",
        "KA.EnableKACRExplorer",
        "KA.EnableKADashboardBuilder",
        "KA.EnableKADeskI",
        "KA.EnableKAIA",
        "KA.EnableKAIQ",
        "KA.EnableKAImplementation",
        "KA.EnableKAInfoView",
        "KA.EnableKALiveOffice",
        "KA.EnableKAOLAPI",
        "KA.EnableKAPerfMngmt",
        "KA.EnableKAPlanning",
        "KA.EnableKAWebI",
        "KA.EnableKAWebIAdv",
        "KA.EnableKAWebIIV",
        "KA.EnableKAWebIOffline",
        "KA.EnableKAXcelsius",
        "KA.EnableKAXcelsius45",
        "KC.CanOfflineRegister",
        "KC.CanRegister",
        "KC.Checksum",
        "KC.Dimensions",
        "KC.ESD",
        "KC.Encrypted",
        "KC.ExpiryDate",
        "KC.FullProductKCD",
        "KC.GeneratorVersion",
        "KC.InternalOnly",
        "KC.IsAddOn",
        "KC.IsEvaluation",
        "KC.KeycodeDescription",
        "KC.Language",
        "KC.Leeway",
        "KC.Level",
        "KC.LicCount",
        "KC.LicenseType",
        "KC.MustRegister",
        "KC.OEMCode",
        "KC.OldProductEnum",
        "KC.Padding",
        "KC.ProductEnum",
        "KC.ProductFamily",
        "KC.ProductMixingGroup",
        "KC.ProductVersion",
        "KC.Serial",
        "KC.Timeout",
        "KC.V10.Designers",
        "KC.V10.KillDate",
        "KC.V11.KillDate",
        "KC.V11.Timeout",
        "OLAPI.EnableFC",
        "PEG.BaanIK",
        "PEG.PSFTIK",
        "PEG.SAP.BWPublisher",
        "PEG.SAP.BWQueryDriver",
        "PEG.SAP.InfoSetDriver",
        "PEG.SAP.InfoView",
        "PEG.SAP.OpenSQLDriver",
        "PEG.SAP.Portal",
        "PEG.SAP.SDKs",
        "PEG.SAP.SOFA_SAP",
        "PEG.SAP.Toolbar",
        "PEG.SAPIK",
        "PEG.SiebelIK",
        "PS.EnablePolestar",
        "RAS.CPUThrottle",
        "RAS.Caching",
        "RAS.EnableRASStandalone",
        "RAS.NumProcessors",
        "RAS.RCAPI",
        "RAS.V10.LanCheck",
        "RDC.API",
        "WRC.EnableWRC",
        "XC.EnableActivation",
        "XC.EnableAddOn",
        "XC.EnableDesigner",
        "XC.EnableExportToBOE",
        "XC.EnableExportToCR",
        "XC.EnableExportToMSOffice",
        "XC.EnableExportToPortal",
        "XC.EnableExportToSWFHTML",
        "XC.EnableIntroMovie",
        "XC.EnableRegistration",
        "XC.EnableRightClick",
        "XC.EnableSWFBranding",
        "XC.EnableSaving",
        "XC.EnableTrialBanner",
        "XC.TrialUsage"
    };
    // Entry table, filled by buildEntries()
    public static final KeyEntry[] ENTRIES = buildEntries();

    /**
     * Returns the array's own element equal to propertyName, so every row name comes from the
     * list. For an absent name, binarySearch returns a negative value and the index throws
     * ArrayIndexOutOfBoundsException. Because this runs inside static initialization, that
     * surfaces as ExceptionInInitializerError and the class fails to load, rather than a row being
     * built with a wrong name.
     */
    private static String name(String propertyName) {
        return PROPERTY_NAMES[Arrays.binarySearch(PROPERTY_NAMES, propertyName)];
    }

    /**
     * Legacy keys take descriptions -1 and -2 (type 11) and -3 and -4 (type 10); a current key carries its
     * description in bits 5-19 (80 is the one the validation key carries), after which come the checksum
     * (bits 20-29) and the rows' bits.
     * A row of bit length 0 is fixed at its unit size.
     */
    private static KeyEntry[] buildEntries() {
        // Raw list whose elements are all KeyEntry; the toArray call below casts them back.
        List entries = new ArrayList();
        // Covers the four legacy tags -4, -3, -2 and -1 in rising order, adding two rows each, so
        // eight rows in all.
        for (int tag = -4; tag <= -1; tag++) {
            // The version row uses no bits (offset 0, length 0) and is fixed at the unit size.
            // Tags -4 and -3 get 10, and tags -2 and -1 get 11, matching the description types in
            // the comment above.
            entries.add(new KeyEntry(tag, name("KC.ProductVersion"), 0, 0, LIMIT_NONE, tag <= -3 ? 10 : 11, KIND_INFO, false));
            // Every legacy tag reads its licence count from the same 14 bits, 33 to 46, with
            // KIND_SUM.
            entries.add(new KeyEntry(tag, name("KC.LicCount"), 33, 14, LIMIT_NONE, 1, KIND_SUM, false));
        }
        // The rows for tag 80 sit back to back from bit 30, just after the checksum in bits 20 to
        // 29. Each offset is the previous offset plus its length: 30+8=38, 38+8=46, 46+14=60, so
        // the last field ends at bit 73. Widening one field means moving every later offset.
        entries.add(new KeyEntry(80, name("KC.ProductVersion"), 30, 8, LIMIT_NONE, 1, KIND_INFO, false));
        // Takes bits 38 to 45 and is combined with KIND_MAX.
        entries.add(new KeyEntry(80, name("KC.ProductMixingGroup"), 38, 8, LIMIT_NONE, 1, KIND_MAX, false));
        // Takes bits 46 to 59, is summed, and is the only row whose limit is LIMIT_MAX.
        entries.add(new KeyEntry(80, name("BOE.CALUsers"), 46, 14, LIMIT_MAX, 1, KIND_SUM, false));
        // Takes bits 60 to 73, the final field of the tag 80 layout, and is combined with
        // KIND_MAX.
        entries.add(new KeyEntry(80, name("BOE.CALUsers.Max"), 60, 14, LIMIT_NONE, 1, KIND_MAX, false));
        // The cast is needed because toArray on a raw List returns Object[]. The sized array is
        // filled in place, and the result holds 12 rows: 8 legacy rows and 4 for tag 80, in
        // insertion order.
        return (KeyEntry[]) entries.toArray(new KeyEntry[entries.size()]);
    }

    /**
     * @return the rows of a keycode description, less those skipped in this version
     */
    List forProduct(int product) {
        // Builds a fresh list on each call with a linear scan, so callers may change it without
        // touching ENTRIES. A tag with no rows, such as 0, gives an empty list rather than null.
        List rows = new ArrayList();
        for (int i = 0; i < ENTRIES.length; i++) {
            // Only the tag and the skip flag decide inclusion. For example, forProduct(-3) returns
            // two rows, the version with unit size 10 and then the licence count, while
            // forProduct(80) returns four rows in rising bit offset.
            if (ENTRIES[i].m_tag == product && !ENTRIES[i].m_skippedInAppVersion) rows.add(ENTRIES[i]);
        }
        // Elements are KeyEntry in table order, and callers of this raw List must cast each one.
        return rows;
    }

}
